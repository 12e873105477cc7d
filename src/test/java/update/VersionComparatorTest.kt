/*
 * Pins down isNewer(candidate, current). Dot parts compare as numbers, and a release ranks above
 * its own pre-releases. Pre-release identifiers compare numerically when numeric and rank below
 * words, and a longer identifier list wins over its prefix. Any version that cannot be read on
 * either side yields false.
 */
package update

import kotlin.test.Test
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class VersionComparatorTest {
    @Test
    fun `parts compare as numbers`() {
        assertTrue(isNewer("1.10.0", "1.9.9"))
        assertTrue(isNewer("2.0.0", "1.99.99"))
        assertFalse(isNewer("1.2.3", "1.2.3"))
        assertFalse(isNewer("1.2.2", "1.2.3"))
    }

    @Test
    fun `a release is newer than its own pre-releases`() {
        assertTrue(isNewer("1.2.3", "1.2.3-rc.1"))
        assertFalse(isNewer("1.2.3-rc.1", "1.2.3"))
        assertTrue(isNewer("1.2.3-rc.1", "1.2.2"))
    }

    @Test
    fun `pre-release identifiers compare numbers numerically and below words`() {
        assertTrue(isNewer("1.0.0-rc.10", "1.0.0-rc.9"))
        assertTrue(isNewer("1.0.0-beta", "1.0.0-alpha"))
        assertTrue(isNewer("1.0.0-alpha", "1.0.0-1"))
        assertTrue(isNewer("1.0.0-rc.1.1", "1.0.0-rc.1"))
    }

    @Test
    fun `unreadable versions are never newer`() {
        assertFalse(isNewer("1.x.3", "1.0.0"))
        // "2.0" has only two parts, and "dev" is unreadable as the current version, so both cases
        // yield false.
        assertFalse(isNewer("2.0", "1.0.0"))
        assertFalse(isNewer("2.0.0", "dev"))
    }
}
