package update

import kotlinx.serialization.Serializable

/** What the `status` instruction answers: this machine's platform, its name and the running ratel-node version. */
@Serializable
data class NodeStatus(
    val platform: String,
    val hostname: String,
    val version: String,
)
