/*
 * Serializable revocation entry: a CA key, a serial, and optional subject key.
 */
package update

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("r.o")
data class SshTrustRevocation(
    val caKey: String,
    val serial: Long,
    val subjectKey: String? = null
)
