package update

import java.io.File
import java.time.Instant
import java.util.Base64

/**
 * Ends the live SSH sessions of revoked certificates: finds the certificate logins of this boot
 * in sshd's log whose CA and serial the Burrow revoked, and ends the sshd sessions behind them.
 */
class RevocationList(
    private val source: EntrySource,
    private val reaper: SshdSessionReaper,
    private val bootTime: () -> Instant = ::bootInstant,
) {
    /**
     * Ends the sessions of [authorities]' revoked certificates and returns a line for each one it
     * ended; empty when none, null when no log could be read.
     */
    fun listRevocations(authorities: List<SshTrustAuthority>): List<String>? {
        val revoked = authorities.flatMap { it.revoked }.mapNotNull { revocation ->
            caFingerprint(revocation.caKey)?.let { it to revocation.serial }
        }.toSet()
        if (revoked.isEmpty()) return emptyList()
        val logins = source.entriesSince(bootTime()) ?: return null
        val sessions = logins.filter { (it.caFingerprint to it.serial) in revoked }
            .mapNotNull { login -> reaper.findSessionProcess(login)?.let { login to it } }
            // A session logged twice is ended once.
            .distinctBy { it.second.pid() }
        val ended = reaper.terminateProcesses(sessions.map { it.second })
        return sessions.filter { it.second.pid() in ended }.map { (login, _) ->
            "ended ${login.user}'s SSH session from ${login.from}, whose certificate (serial ${login.serial}) is revoked"
        }
    }

    companion object {
        fun create(runner: ProcessRunner): RevocationList {
            val journal = runner.findExecutable("/usr/bin/journalctl", "/bin/journalctl")
                ?.let { JournalEntrySource(it, runner) }
            val syslog = SyslogEntrySource(listOf(File("/var/log/auth.log"), File("/var/log/secure")))
            val loginctl = runner.findExecutable("/usr/bin/loginctl", "/bin/loginctl")
            return RevocationList(FallbackEntrySource(journal, syslog), SshdSessionReaper(runner, loginctl))
        }

        /**
         * [caKey]'s fingerprint as sshd logs it: "SHA256:" and the unpadded Base64 of the SHA-256
         * of the key's blob; null when the key isn't `type base64 [comment]`.
         */
        private fun caFingerprint(caKey: String): String? {
            val blob = caKey.trim().split(Regex("\\s+")).getOrNull(1)
                ?.let { runCatching { Base64.getDecoder().decode(it) }.getOrNull() } ?: return null
            return "SHA256:" + Sha256Hasher.sha256Base64(blob).trimEnd('=')
        }

        /** When this machine booted, by the start of its first process; the epoch when that can't be read. */
        private fun bootInstant(): Instant =
            ProcessHandle.of(1).flatMap { it.info().startInstant() }.orElse(Instant.EPOCH)
    }
}
