package update

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Encoded under "r.l", not the class name; an omitted krl decodes as null.
 */
@Serializable
@SerialName("r.l")
data class SshTrust(
    val digest: String,
    val authorities: List<SshTrustAuthority>,
    val krl: String? = null
)
