package update

import kotlinx.serialization.Serializable

/** The Burrow's first frame on a connection: which node it greets, on which [connection] (the node's nonce). */
@Serializable
data class Hello(
    val nodeId: String,
    val connection: String,
    val burrowName: String,
    val approved: Boolean,
)
