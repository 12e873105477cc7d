package update

import java.security.MessageDigest
import java.util.Base64

/** SHA-256 digests as the update service and the identity store name them. */
object Sha256Hasher {
    /** Standard Base64, padded, of the SHA-256 of [bytes]. */
    fun sha256Base64(bytes: ByteArray): String =
        Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(bytes))
}
