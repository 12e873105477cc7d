package update

import java.util.Base64

import kotlin.text.Regex

/**
 * Constants and helpers of the Ratel node protocol.
 */
public object NodeProtocol {
    /** The domain-separating prefix of the connect signature's payload, its newline included. */
    public const val CONNECT_PREFIX: String = "ratel-node-connect/1\n"

    /**
     * Each message kind has its own prefix ending in "\n", so payloads of different kinds never
     * match.
     */
    public const val HELLO_PREFIX: String = "ratel-node-hello/1\n"

    public const val INSTRUCTION_PREFIX: String = "ratel-node-instruction/1\n"
    public const val ANSWER_PREFIX: String = "ratel-node-answer/1\n"

    public const val NODE_HEADER: String = "X-Ratel-Node"

    public const val CLIENT_HEADER: String = "X-Ratel-Node-Client"

    public const val TIMESTAMP_HEADER: String = "X-Ratel-Node-Timestamp"

    public const val NONCE_HEADER: String = "X-Ratel-Node-Nonce"

    public const val CONNECT_PATH: String = "/v1/nodes/connect"

    /** In milliseconds. */
    public const val TIMEOUT_MS: Long = 60_000

    /**
     * 1 MiB, or 1,048,576 bytes.
     */
    public const val MAX_SIZE: Int = 1 * 1024 * 1024

    public object CloseCodes {
        /**
         * All codes fall in the 4000–4999 WebSocket close-code range.
         */
        public const val PROTOCOL_ERROR: Int = 4400

        public const val REQUEST_REFUSED: Int = 4401

        public const val NODE_DISABLED: Int = 4403

        public const val UNKNOWN_NODE: Int = 4404

        public const val REPLACED: Int = 4409
    }

    /**
     * Builds the signature's payload: `prefix || nodeId || "\n" || ts || "\n" || nonce || "\n" || client`.
     */
    public fun signPayload(nodeId: String, ts: Long, nonce: String, client: String): ByteArray {
        // Fields are separated by "\n", so no field may contain a newline or the boundaries become
        // ambiguous.
        val body = "$nodeId\n$ts\n$nonce\n$client".toByteArray()
        return NodeCodec.prefixed(CONNECT_PREFIX, body)
    }

    /**
     * The client id: `ratel-node/<version>`.
     */
    public fun userAgent(clientVersion: String): String = "ratel-node/$clientVersion"

    /** A random 16-byte nonce, in URL-safe Base64 without padding. */
    public fun generateNonce(): String =
        Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(16).also { RANDOM.nextBytes(it) })

    /**
     * A nonce is 16–48 URL-safe Base64 characters.
     */
    private val NONCE_PATTERN = Regex("^[A-Za-z0-9_-]{16,48}$")
    /**
     * Nonces from generateNonce are 22 characters (16 bytes, no padding), which falls within the
     * 16–48 range.
     */
    public fun isValidNonce(nonce: String): Boolean = NONCE_PATTERN.matches(nonce)

    private val RANDOM = java.security.SecureRandom()
}
