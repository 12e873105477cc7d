/*
 * Reads sshd log records from the current boot's journal since an instant by running journalctl
 * through the runner, with JSON output, and parsing each line; the two identifier matches select
 * either sshd name.
 */
package update

import java.time.Instant

class JournalEntrySource(
    private val journalctl: String,
    private val runner: ProcessRunner,
) : EntrySource {
    override fun entriesSince(instant: Instant): List<CertificateLogin>? {
        val result = runner.run(
            journalctl,
            "--quiet",
            "--no-pager",
            "--boot",
            "--output=json",
            "--output-fields=MESSAGE,_PID",
            "--since=@${instant.epochSecond}",
            "SYSLOG_IDENTIFIER=sshd",
            "SYSLOG_IDENTIFIER=sshd-session",
        )
        // A failed journalctl run gives null, not an empty list.
        if (!result.isSuccess) return null
        return result.output.lineSequence().mapNotNull(SshdLogParser::parseJournalLine).toList()
    }
}
