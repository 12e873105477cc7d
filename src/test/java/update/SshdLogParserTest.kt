/*
 * Tests SshdLogParser on sshd's message for an accepted certificate login, taken from journal JSON
 * lines and from both syslog timestamp forms. A match gives a CertificateLogin with pid, time,
 * user, address, serial and CA fingerprint; anything else gives null. Classic syslog lines have no
 * year or zone, so the caller supplies both a zone and the current time to place them.
 */
package update

import java.time.Instant
import java.time.ZoneOffset
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

class SshdLogParserTest {
    private val message = "Accepted publickey for alice from 127.0.0.1 port 50022 ssh2: ED25519-CERT SHA256:w6gF ID alice (serial 5) CA ED25519 SHA256:RzxBsP/sQIeq+aDZ"
    private val now = Instant.parse("2026-05-20T12:00:00Z")

    @Test
    fun `a journal line gives the login with its pid and time`() {
        // __REALTIME_TIMESTAMP is in microseconds since the epoch, so its trailing 500000 becomes
        // half a second.
        val line = """{"MESSAGE":"$message","_PID":"4242","__REALTIME_TIMESTAMP":"1779278400500000"}"""
        assertEquals(
            CertificateLogin(4242, Instant.parse("2026-05-20T12:00:00.500Z"), "alice", "127.0.0.1", 5, "SHA256:RzxBsP/sQIeq+aDZ"),
            SshdLogParser.parseJournalLine(line),
        )
        // A _PID given as a JSON number rather than a string is not accepted.
        assertNull(SshdLogParser.parseJournalLine("""{"MESSAGE":"$message","_PID":4242,"__REALTIME_TIMESTAMP":"1"}"""))
        // A login with a plain key instead of a certificate gives no result.
        assertNull(SshdLogParser.parseJournalLine("""{"MESSAGE":"Accepted publickey for bob from 127.0.0.1 port 1 ssh2: ED25519 SHA256:x","_PID":"1","__REALTIME_TIMESTAMP":"1"}"""))
    }

    @Test
    fun `both syslog forms give the login, from sshd or sshd-session`() {
        // The classic form takes its zone from the argument and its year from the current time.
        val classic = SshdLogParser.parseSyslogLine("May 20 11:59:58 host sshd[42]: $message", ZoneOffset.UTC, now)
        assertEquals(42L to Instant.parse("2026-05-20T11:59:58Z"), classic?.let { it.pid to it.at })
        // This form carries its own offset: 13:59:58.785374 at +02:00 becomes 11:59:58.785374 UTC,
        // whatever zone is passed.
        val rfc3339 = SshdLogParser.parseSyslogLine("2026-05-20T13:59:58.785374+02:00 host sshd-session[43]: $message", ZoneOffset.UTC, now)
        assertEquals(43L to Instant.parse("2026-05-20T11:59:58.785374Z"), rfc3339?.let { it.pid to it.at })
        // Only lines from sshd or sshd-session count, whatever their message.
        assertNull(SshdLogParser.parseSyslogLine("May 20 11:59:58 host su[42]: $message", ZoneOffset.UTC, now))
    }

    @Test
    fun `a classic timestamp more than a day ahead is last year's`() {
        // Half an hour into a new year, the year's last minute placed in the current year would
        // lie almost a year ahead, so it moves back a year; 08:00 on the first day is only 7.5
        // hours ahead and stays.
        val newYear = Instant.parse("2027-01-01T00:30:00Z")
        assertEquals(Instant.parse("2026-12-31T23:59:00Z"),
            SshdLogParser.parseSyslogLine("Dec 31 23:59:00 host sshd[1]: $message", ZoneOffset.UTC, newYear)?.at)
        assertEquals(Instant.parse("2027-01-01T08:00:00Z"),
            SshdLogParser.parseSyslogLine("Jan  1 08:00:00 host sshd[1]: $message", ZoneOffset.UTC, newYear)?.at)
    }
}
