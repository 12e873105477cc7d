/*
 * Serializable record of an applied SSH trust update, where only the digest has no default.
 */
package update

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Serialized under the name r.m instead of the class name.
 */
@Serializable
@SerialName("r.m")
data class SshTrustApplied(
    val digest: String,
    val trustFile: String? = null,
    val trustShared: Boolean = false,
    val revokedFile: String? = null,
    val revokedShared: Boolean = false,
    val changes: List<String> = emptyList()
)
