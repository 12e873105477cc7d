/*
 * Wraps a local sshd binary, which it runs in test modes to check and parse configuration text,
 * and asks the running daemon to reload. parseConfig writes the text to a temporary file beside
 * configFile, runs `sshd -T`, and turns each output line into a key/value map. The reload path
 * without systemd uses that parser to find the pidfile. detect builds an instance only on Linux,
 * and only when both sshd and ssh-keygen are found.
 */
package update

import java.io.File

class SshdServer(
    val sshdPath: String,
    val keygenPath: String,
    val configFile: File,
    val managedDir: File,
    val runner: ProcessRunner,
    private val reloader: (SshdServer) -> String?,
) {
    /** null on success. */
    fun reload(): String? = reloader(this)

    /** null when the file parses. */
    fun validateConfig(file: File): String? {
        // `-t` only checks validity; sshd's output, trimmed, becomes the error message.
        val result = runner.run(sshdPath, "-t", "-f", file.absolutePath)
        if (result.isSuccess) return null
        // When sshd prints nothing, the message falls back to the exit code, e.g. "sshd -t exited
        // 255".
        return result.output.trim().ifEmpty { "sshd -t exited ${result.exitCode}" }
    }

    sealed interface ConfigResult {
        class ConfigMap(val entries: Map<String, String>) : ConfigResult {
            /** Single-value form: first token, `none` → null. */
            fun firstValue(key: String): String? = entries[key]?.takeIf { it != "none" }?.split(' ')?.firstOrNull()

            /** List form: space-separated; `none` (or absent) → empty. */
            fun allValues(key: String): List<String> =
                entries[key]?.takeIf { it != "none" }?.split(' ')?.filter(String::isNotBlank) ?: emptyList()
        }

        class ConfigError(val message: String) : ConfigResult
    }

    /**
     * Parses OpenSSH-formatted [text] via `sshd -T` into the effective settings, keyed by
     * lowercase option name.
     */
    fun parseConfig(text: String): ConfigResult {
        // The temporary file is created in configFile's directory and deleted in finally whether
        // or not sshd succeeds.
        val temporary = File.createTempFile(".sshd_config.", ".ratel-node", configFile.absoluteFile.parentFile)
        try {
            temporary.writeText(text)
            val result = runner.run(sshdPath, "-T", "-f", temporary.absolutePath)
            if (!result.isSuccess) {
                return ConfigResult.ConfigError(result.output.trim().ifEmpty { "sshd -T exited ${result.exitCode}" })
            }
            val entries = HashMap<String, String>()
            for (line in result.output.lineSequence()) {
                // Each line is a name, then a space, then the value: "Port 22" gives port → "22",
                // and a line without a space gets an empty value.
                val key = line.substringBefore(' ').trim().lowercase()
                // Only the first line for a name is kept, so later lines for a repeated option
                // such as hostkey are skipped.
                if (key.isEmpty() || key in entries) continue
                entries[key] = line.substringAfter(' ', "").trim()
            }
            return ConfigResult.ConfigMap(entries)
        } finally {
            temporary.delete()
        }
    }

    companion object {
        fun detect(runner: ProcessRunner = ProcessRunner()): SshdServer? {
            // A missing os.name property becomes an empty string, so detection returns null.
            val isLinux = System.getProperty("os.name", "").lowercase().startsWith("linux")
            if (!isLinux) return null
            val sshd = runner.findExecutable("/usr/sbin/sshd", "/usr/bin/sshd", "/usr/local/sbin/sshd", "/sbin/sshd")
                ?: return null
            val keygen = runner.findExecutable("/usr/bin/ssh-keygen", "/usr/local/bin/ssh-keygen", "/bin/ssh-keygen")
                ?: return null

            return SshdServer(
                sshdPath = sshd,
                keygenPath = keygen,
                configFile = File("/etc/ssh/sshd_config"),
                managedDir = File("/etc/ssh/ratel-node"),
                runner = runner,
                reloader = Companion::reloadDaemon,
            )
        }

        /**
         * Returns null on success and also when there is nothing to reload; only a failed reload
         * or signal gives a message.
         */
        private fun reloadDaemon(server: SshdServer): String? {
            val runner = server.runner
            val systemctl = runner.findExecutable("/usr/bin/systemctl", "/bin/systemctl")
            // systemctl is used only when systemd is the running init, which /run/systemd/system
            // marks.
            if (systemctl != null && File("/run/systemd/system").isDirectory) {
                for (unit in listOf("ssh.service", "sshd.service")) {
                    // The first active unit in this order is reloaded, and no other unit is tried
                    // after it.
                    if (runner.run(systemctl, "is-active", "--quiet", unit).isSuccess) {
                        val result = runner.run(systemctl, "reload", unit)
                        return if (result.isSuccess) null else "systemctl reload $unit failed: ${result.output.trim()}"
                    }
                }
                return null  // no sshd unit is active
            }

            /* Without systemd: send SIGHUP to the pid read from the effective pidfile. */
            val config = server.parseConfig(server.configFile.readText()) as? ConfigResult.ConfigMap
            // A config that fails to parse, or that has no pidfile or sets it to none, falls back
            // to /run/sshd.pid.
            val pidFile = config?.firstValue("pidfile") ?: "/run/sshd.pid"
            val pid = runCatching {
                File(pidFile).readText().trim()
            }.getOrNull()
            // A missing, unreadable or non-numeric pidfile returns null rather than an error,
            // because there is no process to signal.
            if (pid == null || !pid.matches(Regex("\\d+"))) return null
            val result = runner.run("kill", "-HUP", pid)
            return if (result.isSuccess) null else "couldn't signal sshd ($pid) to reload: ${result.output.trim()}"
        }
    }
}
