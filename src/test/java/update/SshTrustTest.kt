/*
 * Tests SshTrust with the host's own sshd and ssh-keygen on a temporary sshd_config and managed
 * folder, and skips every test when sshd isn't executable. Before each test it makes a CA key and
 * a user key, then a certificate for principal root with serial 5, and starts the config with only
 * a port. The reload callback counts reloads, so tests can tell when the configuration was changed
 * and when it was left alone. SshTrust records in revocations-added which revocations it has
 * already written into the host's own files.
 */
package update

import java.io.File
import java.nio.file.Files
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertTrue
import org.junit.jupiter.api.Assumptions.assumeTrue

/** SshTrust on a temporary sshd_config and managed folder, with the host's real sshd and ssh-keygen. */
class SshTrustTest {
    private val dir: File = Files.createTempDirectory("ssh-trust").toFile()
    private val config = File(dir, "sshd_config")
    private val managed = File(dir, "ratel-node")
    private val runner = ProcessRunner()
    private var reloads = 0
    /**
     * The reload callback counts each call and returns null.
     */
    private val sshd = SshdServer("/usr/sbin/sshd", "/usr/bin/ssh-keygen", config, managed, runner) { reloads++; null }
    /**
     * Its record file is what keeps a repeated revocation from being added to the host's files
     * twice.
     */
    private val trust = SshTrust(sshd, File(dir, "revocations-added"))
    private lateinit var caKey: String
    private lateinit var userKey: String

    private fun keygen(vararg args: String) = assertTrue(runner.run("/usr/bin/ssh-keygen", *args).isSuccess)

    @BeforeTest
    fun keys() {
        assumeTrue(File("/usr/sbin/sshd").canExecute(), "needs OpenSSH's sshd")
        keygen("-q", "-t", "ed25519", "-N", "", "-C", "ca", "-f", "$dir/ca")
        keygen("-q", "-t", "ed25519", "-N", "", "-C", "user", "-f", "$dir/user")
        // Signs user.pub with the CA as identity "user" for principal root with serial 5, giving
        // user-cert.pub.
        keygen("-q", "-s", "$dir/ca", "-I", "user", "-n", "root", "-z", "5", "$dir/user.pub")
        caKey = File("$dir/ca.pub").readText().trim()
        userKey = File("$dir/user.pub").readText().trim()
        config.writeText("Port 2222\n")
    }

    /**
     * Builds a state with one authority trusting caKey and revoking the given certificates.
     */
    private fun state(vararg revoked: SshTrustRevocation) =
        SshTrustState("d1", listOf(SshTrustAuthority("a1", "Test CA", listOf(caKey), revoked.toList())))

    /**
     * ssh-keygen -Q exits 1 when the certificate is in the revocation list it queries.
     */
    private fun revoked(krl: File) = runner.run("/usr/bin/ssh-keygen", "-Q", "-f", krl.path, "$dir/user-cert.pub").exitCode == 1

    @Test
    fun `trust points sshd at the managed files from the top of its config, and an empty state takes it back out`() {
        // With no trust lines of the host's own, SshTrust writes its own managed files and puts
        // its block at the top of the config.
        val applied = assertIs<SshTrust.TrustResult.Applied>(trust.applyTrust(state())).applied
        assertEquals(File(managed, "trusted-user-ca-keys").path, applied.trustFile)
        assertEquals(File(managed, "revoked-keys").path, applied.revokedFile)
        assertFalse(applied.trustShared || applied.revokedShared)
        assertTrue(config.readText().startsWith("# BEGIN ratel-node"))
        assertTrue(caKey in File(managed, "trusted-user-ca-keys").readText())
        // sshd -t confirms the rewritten config still parses.
        assertTrue(runner.run("/usr/sbin/sshd", "-t", "-f", config.path).isSuccess)
        assertEquals(1, reloads)

        // Applying the same state again writes nothing new, so there is no second reload.
        assertIs<SshTrust.TrustResult.Applied>(trust.applyTrust(state()))
        assertEquals(1, reloads, "nothing changed, so no reload")

        // An empty state removes the block and the managed folder, restoring the config exactly,
        // and reloads once more.
        val removed = assertIs<SshTrust.TrustResult.Applied>(trust.applyTrust(SshTrustState("", emptyList()))).applied
        assertEquals("Port 2222\n", config.readText())
        assertFalse(managed.exists())
        assertEquals(2, reloads)
        assertTrue(removed.changes.any { "took its lines out" in it })
    }

    @Test
    fun `the host's own files get the keys and revocations beside its own, once`() {
        // When the config already names a CA keys file and a revocation list, SshTrust adds to
        // those files and leaves the config and sshd untouched.
        val hostCa = File(dir, "host_ca_keys").apply { writeText("ssh-ed25519 AAAAC3NzaC1lZDI1NTE5AAAAIHostKeyHostKeyHostKeyHostKeyHostKeyHost host\n") }
        val krl = File(dir, "host.krl")
        // -k with -s and an empty spec file makes an empty revocation list for the CA.
        keygen("-q", "-k", "-f", krl.path, "-s", "$dir/ca.pub", File(dir, "spec").apply { writeText("") }.path)
        config.writeText("TrustedUserCAKeys ${hostCa.path}\nRevokedKeys ${krl.path}\n")
        val before = config.readText()

        val applied = assertIs<SshTrust.TrustResult.Applied>(trust.applyTrust(state(SshTrustRevocation(caKey, 5)))).applied
        assertTrue(applied.trustShared && applied.revokedShared)
        assertTrue(hostCa.readText().startsWith("ssh-ed25519 AAAAC3NzaC1lZDI1NTE5AAAAIHostKey") && caKey in hostCa.readText())
        assertTrue(revoked(krl))
        assertEquals(before, config.readText())
        assertEquals(0, reloads)

        // The same revocation a second time changes nothing, and the record still holds one line.
        val again = assertIs<SshTrust.TrustResult.Applied>(trust.applyTrust(state(SshTrustRevocation(caKey, 5)))).applied
        assertEquals(emptyList(), again.changes)
        assertEquals(1, File(dir, "revocations-added").readLines().size)
    }

    @Test
    fun `a plain revoked-keys list gets the revoked certificates' subject keys`() {
        // A plain text list instead of a binary one; the managed block goes after the host's own
        // comment line.
        val list = File(dir, "revoked.txt").apply { writeText("# the host's list\n") }
        config.writeText("RevokedKeys ${list.path}\n")
        val applied = assertIs<SshTrust.TrustResult.Applied>(trust.applyTrust(state(
            SshTrustRevocation(caKey, 5, userKey), SshTrustRevocation(caKey, 6)))).applied
        assertTrue(list.readText().startsWith("# the host's list\n# BEGIN ratel-node") && userKey in list.readText())
        assertTrue(applied.changes.any { "listed 1 revoked certificates' keys" in it && "1 issued before" in it }, applied.changes.toString())
    }

    @Test
    fun `a config sshd can't read is left as it was, and a host without sshd says why`() {
        // An option sshd doesn't know makes its config check fail, so neither the config nor the
        // managed folder is written.
        config.writeText("NoSuchOption yes\n")
        val failed = assertIs<SshTrust.TrustResult.Failed>(trust.applyTrust(state()))
        assertTrue(failed.why.startsWith("sshd can't read its own configuration"))
        assertEquals("NoSuchOption yes\n", config.readText())
        assertFalse(managed.exists())

        // With no sshd on a Linux host, the failure names the missing server.
        val none = SshTrust(null, File(dir, "revocations-added"), osName = "Linux")
        assertTrue("no OpenSSH server" in assertIs<SshTrust.TrustResult.Failed>(none.applyTrust(state())).why)
    }
}
