package update

import java.io.File
import java.time.Instant
import java.time.ZoneId

/** Reads certificate logins from the first of [files] that is there, a syslog file such as `/var/log/auth.log`. */
class SyslogEntrySource(
    private val files: List<File>,
    private val zone: ZoneId = ZoneId.systemDefault(),
    private val clock: () -> Instant = Instant::now,
) : EntrySource {
    override fun entriesSince(instant: Instant): List<CertificateLogin>? {
        val file = files.firstOrNull { it.isFile } ?: return null
        val now = clock()
        return runCatching {
            file.useLines { lines ->
                lines.mapNotNull { SshdLogParser.parseSyslogLine(it, zone, now) }.filterNot { it.at.isBefore(instant) }.toList()
            }
        }.getOrNull()
    }
}
