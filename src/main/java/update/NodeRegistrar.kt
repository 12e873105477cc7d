package update

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import java.util.Base64
import javax.net.ssl.SSLException
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Claims a [NodeInvitationCode] with the burrow: presents the invitation's token together with this
 * node's public key, hostname, OS, architecture and version, signed with the node's key.
 */
class NodeRegistrar(private val timeoutMillis: Int = 15_000) {

    /** Where a [register] ended. */
    sealed interface RegisterResult {
        /** The burrow accepted the registration and signed [answer]. */
        data class Registered(val answer: NodeRegistered) : RegisterResult

        /** The burrow couldn't be reached; [reason] is why. */
        data class Unreachable(val reason: String) : RegisterResult

        /** The certificate fingerprint seen during the handshake didn't match the pinned one. */
        data class PinMismatch(val expected: String, val seen: String) : RegisterResult

        /** The burrow answered 401. */
        data object Refused : RegisterResult

        /** The answer wasn't readable, wasn't signed by the burrow's key, or wasn't for this node's key. */
        data object NotFromBurrow : RegisterResult

        /** The burrow answered with another status. [reason] is the burrow's own error text. */
        data class Rejected(val status: Int, val reason: String) : RegisterResult

        /** Outside pinned mode, the certificate or the hostname was rejected. */
        data class Untrusted(val reason: String) : RegisterResult
    }

    /**
     * Claims [invitation] with this node's identity, returning how the attempt ended.
     */
    fun register(
        invitation: NodeInvitationCode,
        key: ByteArray,
        hostname: String,
        os: String,
        arch: String,
        version: String,
    ): RegisterResult {
        // This exact string must come back as publicKey in the answer for verifyAnswer to accept
        // it.
        val publicKey = Base64.getEncoder().encodeToString(KeyGenerator.publicKey(key))
        val body = NodeCodec.json
            .encodeToString(
                NodeRegistration.serializer(),
                NodeRegistration(invitation.token, publicKey, hostname, os, arch, version),
            )
            .toByteArray(Charsets.UTF_8)
        // The signature covers the exact body bytes sent, prefixed by a register-specific tag. The
        // answer uses a different tag, so a signature over one can't pass for the other.
        val signature = Base64.getEncoder().encodeToString(
            KeyGenerator.sign(key, NodeCodec.prefixed("ratel-node-register/1\n", body)),
        )
        val url = registerUrl(invitation.url)
            ?: return RegisterResult.Unreachable("the invitation's address, ${invitation.url}, isn't one this node can reach")

        val call = PinnedHttps.open(url, invitation.mode, invitation.pin, timeoutMillis)
        val connection = call.connection
        val status: Int
        val answer: ByteArray
        val answeredBy: String?
        try {
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json")
            connection.setRequestProperty("Accept", "application/json")
            connection.setRequestProperty("X-Ratel-Node-Signature", signature)
            connection.outputStream.use { it.write(body) }

            status = connection.responseCode
            // A non-2xx body arrives on errorStream, which may be null. At most MAX_RESPONSE_BYTES
            // are read, so a longer answer is cut short and then fails its signature check.
            answer = (if (status in 200..299) connection.inputStream else connection.errorStream)
                ?.use { it.readNBytes(MAX_RESPONSE_BYTES) } ?: ByteArray(0)
            answeredBy = connection.getHeaderField("X-Ratel-Node-Signature")
        } catch (e: IOException) {
            // A fingerprint seen during the handshake that doesn't match the pin means the
            // certificate isn't the promised one.
            val seen = call.pinner?.seenFingerprint
            // This check runs first, so a pin mismatch is reported ahead of the generic TLS
            // failure it causes.
            if (seen != null && !PinnedHttps.fingerprintsMatch(seen, invitation.pin ?: "")) {
                return RegisterResult.PinMismatch(invitation.pin ?: "", seen)
            }
            // Outside pinned mode, a TLS failure or a hostname complaint means the certificate wasn't trusted.
            if (invitation.mode != TrustFlags.PINNED &&
                (e is SSLException || (e.message.orEmpty()).contains("hostname", ignoreCase = true))
            ) {
                return RegisterResult.Untrusted(e.message ?: "the certificate isn't trusted")
            }
            // When the message is blank, the exception class name is the fallback reason.
            return RegisterResult.Unreachable(e.message?.takeIf { it.isNotBlank() } ?: e.javaClass.simpleName)
        } finally {
            // Status, body and signature header are all read before this point, so disconnecting
            // is safe on every path.
            connection.disconnect()
        }
        return when (status) {
            // Only exactly 200 gets verified; any other 2xx is reported as Rejected.
            HttpURLConnection.HTTP_OK -> verifyAnswer(invitation, publicKey, answer, answeredBy)
            HttpURLConnection.HTTP_UNAUTHORIZED -> RegisterResult.Refused
            else -> RegisterResult.Rejected(status, errorReason(answer))
        }
    }

    /** Checks that the answer is signed by the invitation's burrow key and is for this node's public key. */
    private fun verifyAnswer(
        invitation: NodeInvitationCode,
        publicKey: String,
        answer: ByteArray,
        signature: String?,
    ): RegisterResult {
        // A missing or unreadable signature means the answer can't be trusted.
        val signed = signature
            ?.let { runCatching { Base64.getDecoder().decode(it.trim()) }.getOrNull() }
            ?: return RegisterResult.NotFromBurrow
        // burrowKey must be valid Base64, otherwise decode throws.
        val promised = Base64.getDecoder().decode(invitation.burrowKey)
        // The signature is checked over the raw bytes before any parsing, so unsigned content
        // never reaches the JSON decoder.
        if (!KeyGenerator.verify(promised, NodeCodec.prefixed("ratel-node-registered/1\n", answer), signed)) {
            return RegisterResult.NotFromBurrow
        }
        val registered = runCatching {
            NodeCodec.json.decodeFromString(NodeRegistered.serializer(), String(answer, Charsets.UTF_8))
        }.getOrNull() ?: return RegisterResult.NotFromBurrow
        // The answer must be for this node's own public key.
        if (registered.publicKey != publicKey) return RegisterResult.NotFromBurrow
        return RegisterResult.Registered(registered)
    }

    /** The register URL, or null when [address] isn't one this node can call. */
    private fun registerUrl(address: String): URL? = runCatching {
        URI(address.trimEnd('/') + REGISTER_PATH).toURL()
    }.getOrNull()?.takeIf { it.protocol == "https" || it.protocol == "http" }

    /** Best human reason the burrow gave for a non-200 answer. */
    private fun errorReason(bytes: ByteArray): String {
        val text = String(bytes, Charsets.UTF_8)
        val decoded = runCatching {
            NodeCodec.json.parseToJsonElement(text).jsonObject["error"]?.jsonPrimitive?.content
        }.getOrNull()
        // The JSON "error" field is preferred. Otherwise the first 200 characters of the raw text
        // are used, and a blank body gives "no reason given".
        return decoded?.takeIf { it.isNotBlank() } ?: text.trim().take(200).ifBlank { "no reason given" }
    }

    companion object {
        private const val REGISTER_PATH = "/v1/nodes/register"

        /** Most bytes read from an answer. */
        private const val MAX_RESPONSE_BYTES = 64 * 1024
    }
}
