/*
 * Immutable record of one certificate login, compared by value as a data class.
 */
package update

import java.time.Instant

data class CertificateLogin(
    val pid: Long,
    val at: Instant,
    val user: String,
    val from: String,
    val serial: Long,
    val caFingerprint: String,
)
