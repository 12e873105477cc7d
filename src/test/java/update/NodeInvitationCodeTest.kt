/*
 * Tests NodeInvitationCode.parse on tokens made as URL-safe Base64, without padding, of a JSON
 * object. Parsing tells three cases apart: a complete node token, a machine code with no key, and
 * anything else, which is unreadable.
 */
package update

import java.util.Base64
import kotlin.test.Test
import kotlin.test.assertEquals
import update.NodeInvitationCode.Companion.ParseResult

class NodeInvitationCodeTest {
    /**
     * A key of 32 bytes, which parse accepts; the shorter key in the unreadable cases is refused.
     */
    private val key = Base64.getEncoder().encodeToString(ByteArray(32) { it.toByte() })

    private fun encoded(json: String) = Base64.getUrlEncoder().withoutPadding().encodeToString(json.toByteArray())

    @Test
    fun `a node token reads back as it was made`() {
        val code = NodeInvitationCode("https://burrow.example", "t0k3n", "pinned", "ab:cd", key)
        // Surrounding spaces and a trailing newline are trimmed before decoding.
        assertEquals(ParseResult.Node(code), NodeInvitationCode.parse("  ${code.encode()}\n"))
    }

    @Test
    fun `a code without a Burrow key is a machine code`() {
        assertEquals(ParseResult.MachineCode, NodeInvitationCode.parse(encoded("""{"u":"https://b","t":"x"}""")))
    }

    @Test
    fun `what isn't a valid node token is unreadable`() {
        // Each entry breaks one rule: not Base64 JSON, an array instead of an object, no token, an
        // unknown mode, a key of the wrong length, and a blank URL.
        val unreadable = listOf(
            "not a token!",
            encoded("""["u","t"]"""),
            encoded("""{"u":"https://b"}"""),
            encoded("""{"u":"https://b","t":"x","m":"carrier-pigeon","k":"$key"}"""),
            encoded("""{"u":"https://b","t":"x","m":"encrypted","k":"c2hvcnQ="}"""),
            encoded("""{"u":" ","t":"x","m":"encrypted","k":"$key"}"""),
        )
        for (raw in unreadable) assertEquals(ParseResult.Unreadable, NodeInvitationCode.parse(raw), raw)
    }

    @Test
    fun `a pinned token needs its pin`() {
        // A pinned token with no pin, or a blank one, is unreadable.
        assertEquals(ParseResult.Unreadable, NodeInvitationCode.parse(encoded("""{"u":"https://b","t":"x","m":"pinned","k":"$key"}""")))
        assertEquals(ParseResult.Unreadable, NodeInvitationCode.parse(encoded("""{"u":"https://b","t":"x","m":"pinned","p":" ","k":"$key"}""")))
    }
}
