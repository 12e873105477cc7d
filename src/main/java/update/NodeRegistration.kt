package update

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Serial name "r.h", not the class name, identifies this payload; keep it fixed.
 */
@Serializable
@SerialName("r.h")
data class NodeRegistration(
        val invitation: String,
        val publicKey: String,
        val hostname: String,
        val os: String,
        val arch: String,
        val version: String,
)
