package update

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Registered node identity. Private key material is kept out of this class and
 * stored separately as a 32-byte `node.key` file.
 */
@Serializable
@SerialName("r.ae")
data class NodeIdentity(
    val nodeId: String,
    val name: String,
    val burrowName: String,
    val slug: String,
    val url: String,
    val mode: String,
    val pin: String? = null,
    val burrowKey: String,
    val approved: Boolean,
    val registeredAt: Long,
)
