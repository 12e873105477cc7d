package update

import java.util.Base64

import kotlin.text.Charsets

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * Encoding and parsing of invitation codes.
 *
 * An invitation code is JSON with short keys, in URL-safe Base64 without padding:
 *   {"u":"<url>","t":"<token>","m":"<mode>","p":"<pin>","k":"<the Burrow's public key, base64>"}
 * One without "k" is a machine code.
 */
@Serializable
data class NodeInvitationCode(
    @SerialName("u") val url: String,
    @SerialName("t") val token: String,
    @SerialName("m") val mode: String,
    @SerialName("p") val pin: String? = null,
    @SerialName("k") val burrowKey: String,
) {
    /** The code as JSON, in URL-safe Base64 without padding. */
    public fun encode(): String {
        // No validation happens here, so an encoded value is not guaranteed to pass parse.
        val json = NodeCodec.json.encodeToString(serializer(), this)
        return Base64.getUrlEncoder().withoutPadding().encodeToString(json.toByteArray())
    }

    public companion object {
        public fun parse(raw: String): ParseResult {
            // Surrounding whitespace is trimmed. The URL-safe decoder rejects '+' and '/', and any
            // decode failure becomes Unreadable instead of an exception.
            val bytes = runCatching { Base64.getUrlDecoder().decode(raw.trim()) }.getOrNull()
                ?: return ParseResult.Unreadable
            val obj = runCatching {
                // Valid JSON that is not an object, such as an array or a string, is cast to null
                // and reported as Unreadable.
                NodeCodec.json.parseToJsonElement(bytes.toString(Charsets.UTF_8)) as? JsonObject
            }.getOrNull() ?: return ParseResult.Unreadable

            // A machine code has no "k"; it needs only "u" and "t".
            if (!obj.containsKey("k")) {
                // For machine codes only the presence of "u" and "t" is checked; their values are
                // not inspected.
                return if (obj.containsKey("u") && obj.containsKey("t")) ParseResult.MachineCode
                else ParseResult.Unreadable
            }

            // Fails when "u", "t", "m" or "k" is missing or has the wrong type.
            val code = runCatching {
                NodeCodec.json.decodeFromJsonElement(serializer(), obj)
            }.getOrNull() ?: return ParseResult.Unreadable

            // The key uses the standard alphabet, not the URL-safe one used for the code itself,
            // and must decode to exactly 32 bytes.
            val burrowKey = runCatching { Base64.getDecoder().decode(code.burrowKey) }.getOrNull()
            if (code.url.isBlank() || code.token.isBlank() ||
                code.mode !in TrustFlags.flags ||
                burrowKey == null || burrowKey.size != 32
            ) {
                return ParseResult.Unreadable
            }
            // Only "pinned" mode needs a non-blank pin; other modes accept a null pin.
            if (code.mode == TrustFlags.PINNED && code.pin.isNullOrBlank()) {
                return ParseResult.Unreadable
            }
            return ParseResult.Node(code)
        }

        sealed interface ParseResult {
            /** A complete invitation code that passed every check. */
            data class Node(val code: NodeInvitationCode) : ParseResult

            /** A JSON object with "u" and "t" but no Burrow public key: a machine code. */
            data object MachineCode : ParseResult

            /** A string that is neither an invitation code nor a machine code. */
            data object Unreadable : ParseResult
        }
    }
}
