package update

import java.util.Base64

import kotlin.text.Regex

/**
 * Ratel 节点协议的常量与辅助函数。
 */
public object NodeProtocol {
    /** 连接签名载荷的域分隔前缀（包含末尾的换行）。 */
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

    /** 单位毫秒。 */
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
     * 构造签名载荷 — `prefix || nodeId || "\n" || ts || "\n" || nonce || "\n" || client`。
     */
    public fun signPayload(nodeId: String, ts: Long, nonce: String, client: String): ByteArray {
        // Fields are separated by "\n", so no field may contain a newline or the boundaries become
        // ambiguous.
        val body = "$nodeId\n$ts\n$nonce\n$client".toByteArray()
        return NodeCodec.prefixed(CONNECT_PREFIX, body)
    }

    /**
     * 客户端标识字符串：`ratel-node/<版本>`。
     */
    public fun userAgent(clientVersion: String): String = "ratel-node/$clientVersion"

    /** 16 字节随机 nonce，URL-safe base64（无 padding）编码。 */
    public fun generateNonce(): String =
        Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(16).also { RANDOM.nextBytes(it) })

    /**
     * nonce 须为 16–48 个 URL-safe base64 字符。
     */
    private val NONCE_PATTERN = Regex("^[A-Za-z0-9_-]{16,48}$")
    /**
     * Nonces from generateNonce are 22 characters (16 bytes, no padding), which falls within the
     * 16–48 range.
     */
    public fun isValidNonce(nonce: String): Boolean = NONCE_PATTERN.matches(nonce)

    private val RANDOM = java.security.SecureRandom()
}
