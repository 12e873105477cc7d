package update

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Encoded under serial name "r.g"; changing it breaks decoding of existing payloads.
 */
@Serializable
@SerialName("r.g")
data class NodeRegistered(
        val nodeId: String,
        val name: String,
        val burrowName: String,
        val slug: String,
        val approved: Boolean,
        val publicKey: String,
)
