/*
 * Serializable trust authority record holding id, name, key strings and revocations, empty by
 * default.
 */
package update

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("r.n")
data class SshTrustAuthority(
    val id: String,
    val name: String,
    val keys: List<String>,
    val revoked: List<SshTrustRevocation> = emptyList()
)
