/*
 * Tests RevocationList, which reads sshd certificate logins from a syslog file through
 * SyslogEntrySource and finds those whose CA and serial are revoked. It ends their live sessions
 * through SshdSessionReaper and returns a message for each one ended, or null when no log can be
 * read. Sessions are real processes: a copy of /bin/sleep named sshd-session stands for a live
 * session, while a plain sleep does not.
 */
package update

import java.io.File
import java.nio.file.Files
import java.time.Instant
import java.time.OffsetDateTime
import java.util.concurrent.TimeUnit
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

class RevocationListTest {
    private val dir: File = Files.createTempDirectory("revocations").toFile()
    private val log = File(dir, "auth.log")
    /**
     * The reaper is given no loginctl path.
     */
    private val reaper = SshdSessionReaper(ProcessRunner(), loginctlPath = null)
    /**
     * The clock is fixed at the epoch for every call.
     */
    private val list = RevocationList(SyslogEntrySource(listOf(log)), reaper) { Instant.EPOCH }
    private val started = mutableListOf<Process>()

    // A CA key and its fingerprint as sshd logged it.
    private val caKey = "ssh-ed25519 AAAAC3NzaC1lZDI1NTE5AAAAINKTG22rniT6S+Py+As1eclUXWbzFzOKJylApHYupSLL ca@test"
    private val caFingerprint = "SHA256:RzxBsP/sQIeqaDZEJskMKc06+wLYLpc5lUBRthaHUEI"

    @AfterTest
    fun stop() = started.forEach { it.destroyForcibly() }

    /** A live process whose name starts with sshd, as a session's does. */
    private fun session(): Process {
        // Copied once per test folder and reused for every session after that.
        val binary = File(dir, "sshd-session").apply { if (!exists()) File("/bin/sleep").copyTo(this).setExecutable(true) }
        // Sleeping 60 seconds keeps the process alive for the whole test; stop kills any that are
        // left.
        return ProcessBuilder(binary.path, "60").start().also { started += it }
    }

    /**
     * Builds one login line with the current time, the process id, the certificate serial and the
     * CA fingerprint shown above.
     */
    private fun login(pid: Long, serial: Long) = "${OffsetDateTime.now()} host sshd-session[$pid]: Accepted publickey for alice " +
        "from 127.0.0.1 port 50000 ssh2: ED25519-CERT SHA256:abc ID alice (serial $serial) CA ED25519 $caFingerprint\n"

    /**
     * Every serial given is revoked under caKey, whose fingerprint must match the one in the log
     * line.
     */
    private fun authority(vararg serials: Long) =
        listOf(SshTrustAuthority("a1", "Test CA", listOf(caKey), serials.map { SshTrustRevocation(caKey, it) }))

    @Test
    fun `the live session of a revoked certificate is ended, and others kept`() {
        val revokedSession = session()
        val otherSession = session()
        // Gives both processes time to start before their pids go into the log.
        Thread.sleep(100)
        log.writeText(login(revokedSession.pid(), 5) + login(otherSession.pid(), 6))

        // Serial 9 is revoked but has no login, so only serial 5's session is ended.
        val ended = list.listRevocations(authority(5, 9))
        assertEquals(listOf("ended alice's SSH session from 127.0.0.1, whose certificate (serial 5) is revoked"), ended)
        assertTrue(revokedSession.waitFor(5, TimeUnit.SECONDS))
        assertTrue(otherSession.isAlive)
    }

    @Test
    fun `a login whose process isn't sshd, or no readable log, ends nothing`() {
        // Plain sleep has no sshd in its name, so a revoked login with its pid ends nothing.
        val sleeper = ProcessBuilder("sleep", "60").start().also { started += it }
        Thread.sleep(100)
        log.writeText(login(sleeper.pid(), 5))
        assertEquals(emptyList(), list.listRevocations(authority(5)))
        assertFalse(sleeper.waitFor(100, TimeUnit.MILLISECONDS))

        log.delete()
        // With no readable log the result is null, unlike the empty list for a log with nothing to
        // end.
        assertNull(list.listRevocations(authority(5)))
    }
}
