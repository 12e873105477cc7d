/*
 * Tests how ManagedBlockEditor finds, removes, replaces and reads back the section between its
 * header line and the "# END ratel-node" line, leaving the rest of the text as it was.
 */
package update

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class ManagedBlockEditorTest {
    /**
     * Takes the header from a rendered block, so the tests don't depend on its exact wording.
     */
    private val header = ManagedBlockEditor.renderBlock(listOf("x")).lines().first()

    @Test
    fun `strip takes out every managed section and stray markers, keeping the rest`() {
        // The text holds one whole section, a stray end line, and a begin line with no end; all
        // marker lines and the old section's content go, leaving a, b, c and d.
        val text = "a\n$header\nold\n# END ratel-node\nb\n# END ratel-node\nc\n$header\nd\n"
        // The unmatched begin drops only its own line.
        assertEquals("a\nb\nc\nd\n", ManagedBlockEditor.stripManagedBlocks(text))
    }

    @Test
    fun `append replaces the section at the end, on a line of its own`() {
        val once = ManagedBlockEditor.appendBlock("host key", listOf("k1"))
        assertEquals("host key\n$header\nk1\n# END ratel-node\n", once)
        assertEquals("host key\n$header\nk2\n# END ratel-node\n", ManagedBlockEditor.appendBlock(once, listOf("k2")))
        // An empty list removes the section instead of leaving an empty one.
        assertEquals("host key\n", ManagedBlockEditor.appendBlock(once, emptyList()))
    }

    @Test
    fun `prepend puts the section first and reads back`() {
        val text = ManagedBlockEditor.prependBlock("Port 22\n$header\nold\n# END ratel-node\n", listOf("TrustedUserCAKeys /k"))
        assertTrue(text.startsWith("$header\nTrustedUserCAKeys /k\n# END ratel-node\nPort 22\n"), text)
        assertEquals(listOf("TrustedUserCAKeys /k"), ManagedBlockEditor.extractManagedBlock(text))
        // A header with no end line reads back as no lines at all.
        assertEquals(emptyList(), ManagedBlockEditor.extractManagedBlock("$header\nunterminated\n"))
    }
}
