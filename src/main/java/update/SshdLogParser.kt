package update

import java.time.Instant
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.Locale
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject

/**
 * Pulls [CertificateLogin]s out of sshd's authentication log lines.
 *
 * Only certificate logins are matched, identified by the `-CERT` key type and the `CA` fingerprint.
 *
 * The parsing is split into what is common to every source ([parseAuthMessage]) and the decoding
 * of each source's wrapper, because the same sentence arrives differently dressed:
 * - the systemd journal gives structured JSON with the sshd pid next to the message;
 * - plain syslog gives text whose pid hides inside the message, written by either `sshd[pid]`
 *   or `sshd-session[pid]`.
 */
object SshdLogParser {
    /**
     * Groups are user, remote address, certificate serial and CA fingerprint, in that order. The ^
     * anchor needs the message to start at "Accepted" or "Partial", so callers pass the message
     * only, without any log prefix.
     */
    private val acceptedKeyPattern = Regex(
        "^(?:Accepted|Partial) publickey for (\\S+) from (\\S+) port \\d+ ssh2: \\S+-CERT \\S+ ID .* \\(serial (\\d+)\\) CA \\S+ ((?:SHA256|MD5):[A-Za-z0-9+/=:]+)"
    )

    /** The pid inside a syslog-style line, as sshd writes it. */
    private val sshdPidPattern = Regex("\\ssshd(?:-session)?\\[(\\d+)]: ")

    /** A classic syslog timestamp. It carries no year, which has to be guessed at. */
    private val syslogPrefixPattern = Regex("^([A-Z][a-z]{2}) +(\\d{1,2}) (\\d{2}:\\d{2}:\\d{2})\\s")

    private val syslogTimeFormat: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy MMM d HH:mm:ss", Locale.ENGLISH)

    /**
     * Parses the message itself — the part common to every log source.
     *
     * Note the fingerprint in the message is the **CA's**; the serial identifies the user certificate.
     */
    fun parseAuthMessage(message: String, pid: Long, time: Instant): CertificateLogin? {
        val match = acceptedKeyPattern.find(message) ?: return null
        val (user, remoteIp, serialText, caFingerprint) = match.destructured
        // A serial too large for a Long gives null instead of throwing.
        val serial = serialText.toLongOrNull() ?: return null
        return CertificateLogin(pid, time, user, remoteIp, serial, caFingerprint)
    }

    /**
     * Parses one systemd-journal JSON line. Returns null for lines that are not certificate
     * logins, so callers can feed in the whole authentication stream.
     */
    fun parseJournalLine(line: String): CertificateLogin? {
        // Cheap text test first, so most of the stream is never JSON-parsed.
        if (!line.startsWith("{") || !line.contains("publickey for")) return null
        // Malformed JSON or a non-object value yields null rather than an exception.
        val obj = runCatching { NodeCodec.json.parseToJsonElement(line).jsonObject }.getOrNull() ?: return null
        val pid = jsonStringField(obj, "_PID")?.toLongOrNull() ?: return null
        val timestampMicros = jsonStringField(obj, "__REALTIME_TIMESTAMP")?.toLongOrNull() ?: return null
        val message = jsonStringField(obj, "MESSAGE") ?: return null
        // The journal realtime timestamp counts microseconds since the epoch: 1_500_000 becomes
        // EPOCH plus 1.5 s.
        val time = Instant.EPOCH.plus(timestampMicros, ChronoUnit.MICROS)
        return parseAuthMessage(message, pid, time)
    }

    /**
     * Parses one syslog line. Both classic syslog lines
     * (`May 17 10:22:19 host sshd[42]: ...`) and RFC 3339 lines
     * (`2023-10-05T13:40:59.785374+02:00 host sshd[42]: ...`) are accepted.
     */
    fun parseSyslogLine(line: String, zone: ZoneId, now: Instant): CertificateLogin? {
        if (!line.contains("publickey for")) return null
        val pidMatch = sshdPidPattern.find(line) ?: return null
        val time = parseSyslogTimestamp(line, zone, now) ?: return null
        // The pid pattern ends in "]: ", so the message starts right after the match.
        val message = line.substring(pidMatch.range.last + 1)
        val pid = pidMatch.groupValues[1].toLongOrNull() ?: return null
        return parseAuthMessage(message, pid, time)
    }

    private fun parseSyslogTimestamp(line: String, zone: ZoneId, now: Instant): Instant? {
        // Lines starting with a digit are the RFC 3339 variant.
        if (line.firstOrNull()?.isDigit() == true) {
            // The timestamp is the first space-separated token; an unparsable one gives null.
            return runCatching { OffsetDateTime.parse(line.substringBefore(' ')).toInstant() }.getOrNull()
        }
        val match = syslogPrefixPattern.find(line) ?: return null
        val (month, day, time) = match.destructured
        val year = now.atZone(zone).year
        // The line's year lives only in the collection time. A timestamp that would land more than
        // a day in the future belongs to last year.
        for (candidateYear in listOf(year, year - 1)) {
            val instant = runCatching {
                LocalDateTime.parse("$candidateYear $month $day $time", syslogTimeFormat).atZone(zone).toInstant()
            }.getOrNull() ?: continue
            // Example: now is Jan 1 00:30 and the line says "Dec 31 23:59:00". The current-year
            // candidate lies almost a year ahead, so the previous year is used.
            if (!instant.isAfter(now.plus(1, ChronoUnit.DAYS))) return instant
        }
        return null
    }

    /**
     * Only JSON strings count; a field given as a bare number or object yields null.
     */
    private fun jsonStringField(obj: JsonObject, key: String): String? = (obj[key] as? JsonPrimitive)
        ?.takeIf { it.isString }
        ?.content
}
