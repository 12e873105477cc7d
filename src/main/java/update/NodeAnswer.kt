package update

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/** The node's answer to the instruction [ref]: [data] when [ok], else [error]. */
@Serializable
data class NodeAnswer(
    val connection: String,
    val seq: Long,
    val ref: String,
    val ok: Boolean,
    val data: JsonElement? = null,
    val error: String? = null,
    val client: String,
)
