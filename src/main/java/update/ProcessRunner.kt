package update

import java.io.File
import java.util.concurrent.TimeUnit

open class ProcessRunner(
    private val timeoutSeconds: Long = 30,
) {
    open fun run(vararg command: String): CommandResult {
        // A command that can't start gives exit code -1, the same as a timeout, instead of
        // throwing.
        val process = try {
            ProcessBuilder(*command)
                .redirectErrorStream(true)
                .start()
        } catch (failure: Exception) {
            return CommandResult(-1, "couldn't run ${command.first()}: ${failure.message}")
        }
        // Nothing is written to the command, so its stdin is closed right away.
        process.outputStream.close()

        val output = StringBuilder()
        // The reader drains the merged output so a full pipe can't stall the command; as a daemon
        // it won't keep the JVM alive.
        val reader = Thread { readOutput(output, process) }
        reader.isDaemon = true
        reader.start()

        if (!process.waitFor(timeoutSeconds, TimeUnit.SECONDS)) {
            // On timeout any output read so far is dropped.
            process.destroyForcibly()
            return CommandResult(-1, "${command.first()} didn't finish within $timeoutSeconds seconds")
        }

        // Give the reader up to a second to finish collecting the output.
        reader.join(1_000)
        return CommandResult(process.exitValue(), output.toString())
    }

    /**
     * Returns the first candidate path that is executable, or null when none is.
     */
    fun findExecutable(vararg candidates: String): String? =
        candidates.firstOrNull { File(it).canExecute() }

    private fun readOutput(into: StringBuilder, process: Process) {
        try {
            into.append(process.inputStream.bufferedReader().readText())
        } catch (_: Throwable) {
            // Output that can't be read is left out.
        }
    }

    class CommandResult(
        val exitCode: Int,
        val output: String,
    ) {
        val isSuccess: Boolean get() = exitCode == 0
    }
}
