package update

import kotlinx.serialization.json.JsonElement

// Runs the instructions a node is sent, by name. A name it doesn't know is answered with a failure.
class NodeInstructions(private val statusProvider: () -> NodeStatus? = { Platform.status() },
                       private val sshTrust: SshTrust? = null) {

    // The result of running one instruction.
    sealed interface InstructionResult {
        data class Done(val data: JsonElement?) : InstructionResult
        data class Failed(val error: String) : InstructionResult
    }

    fun isSupported(name: String): Boolean = name in instructionNames

    // Run the instruction `name` with its params; a name this node doesn't know yields a failure.
    fun execute(name: String, params: JsonElement?): InstructionResult = when (name) {
        "status" -> statusProvider()
            ?.let { InstructionResult.Done(NodeCodec.json.encodeToJsonElement(NodeStatus.serializer(), it)) }
            ?: InstructionResult.Failed("This node runs on a platform ratel-node doesn't ship for.")

        "ssh.trust" -> handleSshTrust(params)

        else -> InstructionResult.Failed("This node has no instruction called '$name'. A newer ratel-node may have it.")
    }

    private fun handleSshTrust(element: JsonElement?): InstructionResult {
        val trust = sshTrust
            ?: return InstructionResult.Failed("This node can't set up SSH trust on its host.")
        // A payload that can't be decoded is treated like a missing one.
        val payload = element?.let {
            runCatching { NodeCodec.json.decodeFromJsonElement(SshTrustState.serializer(), it) }.getOrNull()
        }
            ?: return InstructionResult.Failed("The instruction didn't carry an SSH trust state this node can read.")
        return when (val res = trust.applyTrust(payload)) {
            is SshTrust.TrustResult.Applied -> InstructionResult.Done(
                NodeCodec.json.encodeToJsonElement(SshTrustApplied.serializer(), res.applied))
            is SshTrust.TrustResult.Failed -> InstructionResult.Failed(res.why)
        }
    }

    // Apply an empty trust state; does nothing when this node has no SSH trust support.
    fun resetTrust() {
        sshTrust?.applyTrust(SshTrustState(digest = "", authorities = emptyList()))
    }

    private companion object {
        val instructionNames: Set<String> = setOf("status", "ssh.trust")
    }
}
