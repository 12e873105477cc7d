/*
 * Runs the node setup command and returns a process exit code. If an identity is already stored it
 * only reports it; otherwise it checks the platform and data directory, then registers a token
 * given on the command line or read from the prompt. register parses the token, prepares a key,
 * calls the registrar and maps each registrar outcome to one of four private results, and saveNode
 * stores the identity after a successful registration. run turns those results into 0 or 1 and,
 * when prompting, decides whether to ask for a new token, retry the same one or stop. Input and
 * output go through injected functions.
 */
package update

import java.io.File
import java.io.IOException
import java.nio.file.Files
import update.NodeInvitationCode.Companion.ParseResult

/**
 * The `setup` command: takes a token from the command line or the prompt, registers this node
 * with the token's Burrow through [NodeRegistrar] and keeps its identity in [IdentityStore].
 */
class NodeSetup(
    private val dataDir: File,
    private val registrar: NodeRegistrar,
    private val host: HostFacts,
    private val version: String,
    private val readInput: (String) -> String?,
    private val printLine: (String) -> Unit,
    private val stateProblem: (File) -> String? = FilePermissions::restrictToOwner,
    private val clock: () -> Long = System::currentTimeMillis,
) {

    /**
     * Returns 0 when connected or already connected and 1 on any failure; a null token means the
     * token is read from the prompt. The stored-identity check comes first, so a connected node is
     * never registered again and its directory is not checked.
     */
    fun run(token: String?): Int {
        IdentityStore.loadIdentity(dataDir)?.let { existing ->
            printLine("Already connected to ${existing.burrowName} as ${existing.name}.")
            return 0
        }

        // A null os or arch from HostFacts means this platform is unsupported, and the message
        // shows the raw JVM property.
        val os = host.os ?: return fail("ratel-node doesn't run on ${System.getProperty("os.name")}.")
        val arch = host.arch ?: return fail("ratel-node doesn't run on ${System.getProperty("os.arch")} processors.")

        // The result of mkdirs is ignored; only the state afterwards counts, and a missing or
        // unwritable directory is reported as a privilege problem.
        if (!ensureWritableDir(dataDir)) return fail(privilegeHint())
        // A non-null string from stateProblem is a problem with the directory, reported before any
        // network call or save.
        stateProblem(dataDir)?.let { return fail("$it Nothing was saved.") }

        // With a command-line token every outcome other than Done fails at once, because Retry and
        // Again only make sense when the user can answer a prompt.
        if (token != null) {
            return when (val result = register(token.trim(), os, arch)) {
                is RegisterResult.Done -> 0
                is RegisterResult.Retry -> fail(result.message)
                is RegisterResult.Again -> fail(result.message)
                is RegisterResult.Stop -> fail(result.message)
            }
        }

        printLine(NOT_CONNECTED_MESSAGE)
        var pending: String? = null
        while (true) {
            // pending carries a token to retry without prompting; end of input from readInput ends
            // setup with the no-token failure.
            val candidate = pending ?: readInput("Token: ")?.trim() ?: return fail(NO_TOKEN_MESSAGE)
            pending = null
            // A blank line just prompts again and never reaches register.
            if (candidate.isEmpty()) continue

            // Again prints its message and loops back to ask for a different token, while Stop
            // ends setup.
            when (val result = register(candidate, os, arch)) {
                is RegisterResult.Done -> return 0
                is RegisterResult.Retry -> {
                    printLine(result.message)
                    val again = readInput("Press Enter to try again, or paste another token: ")
                        ?: return fail(NO_TOKEN_MESSAGE)
                    // Pressing Enter reuses the same token, and pasting replaces it. For example,
                    // after Unreachable a blank answer sets pending to candidate, so the next pass
                    // registers that token without showing the Token prompt.
                    pending = again.trim().ifEmpty { candidate }
                }
                is RegisterResult.Again -> printLine(result.message)
                is RegisterResult.Stop -> return fail(result.message)
            }
        }
    }

    private fun register(token: String, os: String, arch: String): RegisterResult {
        val invite = when (val parsed = NodeInvitationCode.parse(token)) {
            is ParseResult.Node -> parsed.code
            // A machine bootstrap code parses but is the wrong kind, so it is treated like a bad
            // token and the user is asked again.
            ParseResult.MachineCode -> return RegisterResult.Again(BOOTSTRAP_CODE_MESSAGE)
            ParseResult.Unreadable -> return RegisterResult.Again(NOT_A_TOKEN_MESSAGE)
        }

        printLine("Registering with ${invite.url}...")
        // The key is prepared on every attempt, retries included, using the Base64 SHA-256 of the
        // invite's token, and its public part is sent to the registrar.
        val publicKey = IdentityStore.preparePendingKey(dataDir, Sha256Hasher.sha256Base64(invite.token.toByteArray()))
        return when (val result = registrar.register(invite, publicKey, host.hostname, os, arch, version)) {
            is NodeRegistrar.RegisterResult.Registered -> saveNode(invite, result.answer)
            is NodeRegistrar.RegisterResult.Unreachable ->
                RegisterResult.Retry("Couldn't reach ${invite.url}: ${result.reason}.")
            is NodeRegistrar.RegisterResult.PinMismatch ->
                RegisterResult.Again(
                    "The Burrow at ${invite.url} isn't using the key in this token.\n" +
                        "  expected: ${result.expected}\n" +
                        "  got:      ${result.seen}\n" +
                        "The token may be out of date, or something is intercepting this connection. Create a new token.",
                )
            is NodeRegistrar.RegisterResult.Untrusted ->
                RegisterResult.Again(
                    "The certificate at ${invite.url} isn't one this machine trusts: ${result.reason}\n" +
                        "Create a token with another connection type.",
                )
            // A refused token can be replaced by a new one, so this asks again, while Rejected and
            // NotFromBurrow stop setup.
            NodeRegistrar.RegisterResult.Refused -> RegisterResult.Again(TOKEN_REFUSED_MESSAGE)
            is NodeRegistrar.RegisterResult.Rejected ->
                RegisterResult.Stop("Your Burrow refused the registration: ${result.reason}")
            NodeRegistrar.RegisterResult.NotFromBurrow -> RegisterResult.Stop(ANSWER_MISMATCH_MESSAGE)
        }
    }

    /**
     * Combines the Burrow's answer with the connection details from the invite, stamped with
     * clock(). Only an IOException from the save is turned into Stop.
     */
    private fun saveNode(invite: NodeInvitationCode, answer: NodeRegistered): RegisterResult {
        try {
            IdentityStore.saveIdentity(
                dataDir,
                NodeIdentity(
                    nodeId = answer.nodeId,
                    name = answer.name,
                    burrowName = answer.burrowName,
                    slug = answer.slug,
                    url = invite.url,
                    mode = invite.mode,
                    pin = invite.pin,
                    burrowKey = invite.burrowKey,
                    approved = answer.approved,
                    registeredAt = clock(),
                ),
            )
        } catch (e: IOException) {
            return RegisterResult.Stop(
                "Your Burrow accepted this node, but it couldn't be saved here: ${e.message}. " +
                    "Run setup again with the same token.",
            )
        }

        printLine(
            if (answer.approved) "Connected to ${answer.burrowName} as ${answer.name}."
            else "Registered with ${answer.burrowName} as ${answer.name}. Waiting for approval there.",
        )
        return RegisterResult.Done
    }

    private fun fail(message: String): Int {
        printLine(message)
        return 1
    }

    /**
     * Returns true only if, after the attempt to create it, the path is a directory that this
     * process can write to.
     */
    private fun ensureWritableDir(file: File): Boolean {
        file.mkdirs()
        return file.isDirectory && Files.isWritable(file.toPath())
    }

    /**
     * Done ends with success; Again asks for another token; Retry lets the same token be tried
     * again; Stop ends with failure.
     */
    private sealed interface RegisterResult {
        data object Done : RegisterResult

        data class Again(val message: String) : RegisterResult

        data class Retry(val message: String) : RegisterResult

        data class Stop(val message: String) : RegisterResult
    }

    companion object {

        /**
         * Builds the command with console input and output; stateProblem and clock keep their
         * defaults, and version falls back to "dev" when VersionInfo has none.
         */
        fun create(config: NodeConfig): NodeSetup =
            NodeSetup(
                dataDir = config.dataDir,
                registrar = NodeRegistrar(),
                host = HostFacts.detect(),
                version = VersionInfo.version ?: "dev",
                readInput = { prompt -> readlnOrNull(prompt) },
                printLine = ::printLine,
            )

        private const val NOT_CONNECTED_MESSAGE =
            "This node isn't connected to a Burrow yet.\n" +
                "Create a token on the Nodes tab in your Burrow, and paste it here."

        private const val NOT_A_TOKEN_MESSAGE =
            "That isn't a Ratel Node token. Copy it again from the Nodes tab in your Burrow."

        private const val BOOTSTRAP_CODE_MESSAGE =
            "That's a machine bootstrap code, which the ratel CLI takes. " +
                "For this node, create a token on the Nodes tab in your Burrow."

        private const val TOKEN_REFUSED_MESSAGE =
            "Your Burrow refused this token: it's expired, used or revoked. " +
                "Create a new one on the Nodes tab."

        private const val ANSWER_MISMATCH_MESSAGE =
            "That answer didn't come from the Burrow in your token, so nothing was saved. " +
                "Run setup again with the same token."

        private const val NO_TOKEN_MESSAGE = "No token was given, so this node isn't connected to a Burrow."

        /**
         * Any os.name that does not start with "Windows", including a missing one read as empty,
         * gets the sudo hint.
         */
        private fun privilegeHint(): String {
            val os = System.getProperty("os.name").orEmpty()
            return if (os.startsWith("Windows")) {
                "This needs administrator rights. Run it from a terminal opened as Administrator."
            } else {
                "This needs root. Run it with sudo."
            }
        }

        /**
         * Prints the prompt without a newline and flushes it so it appears before the blocking
         * read; returns null at end of input.
         */
        private fun readlnOrNull(prompt: String): String? {
            print(prompt)
            System.out.flush()
            return kotlin.io.readlnOrNull()
        }

        private fun printLine(line: String) = println(line)
    }
}
