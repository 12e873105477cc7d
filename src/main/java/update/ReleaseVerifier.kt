package update

import java.util.Base64

/**
 * Verifies signatures on [LatestRelease] against a public key read from the
 * classpath resource [PUBLIC_KEY_PATH]; if absent, [hasPublicKey] is false.
 */
class ReleaseVerifier(
    private val publicKey: ByteArray?,
    private val service: String,
) {
    val hasPublicKey: Boolean
        get() = publicKey != null

    /**
     * Verifies a release. Returns true only if [release].service matches
     * [service], its signature is present and valid. Returns false otherwise.
     */
    fun verify(release: LatestRelease): Boolean {
        // With no loaded key, every release is rejected.
        val key = publicKey ?: return false
        // A release for another service is rejected before its signature is decoded.
        if (release.service != service) return false
        // Malformed base64 in the signature yields false instead of an exception.
        val sig = release.signature?.let { runCatching { Base64.getDecoder().decode(it) }.getOrNull() } ?: return false
        val payload = SigningPayload.encode(release.service, release.version, release.checksum, release.size)
        return KeyGenerator.verify(key, payload, sig)
    }

    companion object {
        private const val PUBLIC_KEY_PATH = "/release/pubkey.b64"

        /**
         * Loads a verifier for [service] from the classpath public key, using the
         * first non-empty line that is not a `#` comment; the verifier has
         * `publicKey == null` if the resource is absent or holds no valid 32-byte key.
         */
        fun load(service: String): ReleaseVerifier {
            val resource = ReleaseVerifier::class.java.getResource(PUBLIC_KEY_PATH)
            // Only the first non-comment line is read; a decode that is not 32 bytes leaves pub
            // null.
            val pub = resource
                ?.readBytes()
                ?.toString(Charsets.UTF_8)
                ?.lineSequence()
                ?.map { it.trim() }
                ?.firstOrNull { it.isNotEmpty() && !it.startsWith("#") }
                ?.let { runCatching { Base64.getDecoder().decode(it) }.getOrNull() }
                ?.takeIf { it.size == 32 }
            return ReleaseVerifier(publicKey = pub, service = service)
        }
    }
}
