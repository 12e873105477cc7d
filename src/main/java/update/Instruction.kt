package update

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/** One instruction from the Burrow, numbered by [seq] from 1 on each [connection]. */
@Serializable
data class Instruction(
    val connection: String,
    val seq: Long,
    val id: String,
    val type: String,
    val data: JsonElement? = null,
)
