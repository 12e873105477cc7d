package update

import kotlinx.serialization.json.Json

/**
 * The one JSON codec of the node's wire formats, and the domain-separated bytes its signatures
 * cover.
 */
object NodeCodec {
    /** Ignores unknown keys, so a newer Burrow or update service can add fields. */
    val json: Json = Json { ignoreUnknownKeys = true }

    /** The bytes a signature covers: the UTF-8 bytes of [prefix] followed by [body]. */
    fun prefixed(prefix: String, body: ByteArray): ByteArray = prefix.toByteArray(Charsets.UTF_8) + body
}
