/*
 * Tests ReleaseUpdater against a local ReleaseServer, in the order a real update takes:
 * checkRelease, then download of the offered release, then tryInstall. checkRelease fetches the
 * latest release and has ReleaseVerifier check its signature and service name. download checks the
 * bytes against the release's checksum and for the start class. tryInstall writes the jar and a
 * current-version file into dataDir. Every outcome is a CheckResult or InstallResult variant, so
 * each test asserts the variant and then reads its fields or reason text.
 */
package update

import java.io.File
import java.nio.file.Files
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertTrue
import update.ReleaseUpdater.CheckResult
import update.ReleaseUpdater.InstallResult

class ReleaseUpdaterTest {
    private val server = ReleaseServer()
    /**
     * Signs the releases the server publishes; ReleaseVerifier gets only the public half.
     */
    private val key = KeyGenerator.generateKey()
    private val dataDir: File = Files.createTempDirectory("release-updater").toFile()
    private val installer = ReleaseServer.installer(dataDir)
    /**
     * "1.2.0" is the running version each check compares the published one against.
     */
    private val updater = ReleaseUpdater(
        UpdateClient(server.url, "ratel-node"), ReleaseVerifier(KeyGenerator.publicKey(key), "ratel-node"), "1.2.0", installer)

    @AfterTest
    fun stop() = server.close()

    /**
     * Asserts the check failed and returns its reason for substring checks.
     */
    private fun failure(): String = assertIs<CheckResult.Failed>(updater.checkRelease()).reason

    @Test
    fun `a signed newer release is downloaded, checked and installed`() {
        val jar = ReleaseServer.nodeJar()
        // A pre-release of a higher minor version, "1.3.0-rc.1", is still offered above "1.2.0".
        server.publish(jar, "1.3.0-rc.1", key)
        val available = assertIs<CheckResult.Available>(updater.checkRelease())
        assertEquals("1.2.0", available.running)
        val downloaded = assertIs<InstallResult.Downloaded>(updater.download(available.release))
        assertTrue(updater.tryInstall(downloaded))
        assertContentEquals(jar, File(dataDir, "ratel-node-all.jar").readBytes())
        assertEquals("1.3.0-rc.1", File(dataDir, "current-version").readText().trim())
    }

    @Test
    fun `an older or equal release is never offered`() {
        server.publish(ReleaseServer.nodeJar(), "1.1.9", key)
        // Both an older and an equal release give Current carrying the running version.
        assertEquals(CheckResult.Current("1.2.0"), updater.checkRelease())
        server.publish(ReleaseServer.nodeJar(), "1.2.0", key)
        assertEquals(CheckResult.Current("1.2.0"), updater.checkRelease())
    }

    @Test
    fun `releases that are unsigned, wrongly signed or another service's are refused`() {
        // Signed with a fresh key instead of the one the verifier knows.
        server.publish(ReleaseServer.nodeJar(), "2.0.0", KeyGenerator.generateKey())
        assertTrue("isn't signed by RatelKey" in failure())
        // With no signature at all, the reason is the same as for a wrong one.
        server.release = server.release!!.copy(signature = null)
        assertTrue("isn't signed by RatelKey" in failure())
        server.publish(ReleaseServer.nodeJar(), "2.0.0", key)
        // Changing the version after signing breaks the signature, since SigningPayload covers the
        // version.
        server.release = server.release!!.copy(version = "2.0.1")
        assertTrue("isn't signed by RatelKey" in failure(), "the signature covers the version")
        // The signature is valid for its own service name, but the verifier expects "ratel-node",
        // so it fails with a different reason.
        server.publish(ReleaseServer.nodeJar(), "2.0.0", key, service = "ratel-burrow")
        assertTrue("another app" in failure())
    }

    @Test
    fun `a download that doesn't match its checksum or isn't a node jar is refused`() {
        // The checksum belongs to a single zero byte, so the check still offers the release but
        // download refuses it.
        server.publish(ReleaseServer.nodeJar(), "2.0.0", key, checksum = Sha256Hasher.sha256Base64(ByteArray(1)))
        val mismatched = assertIs<CheckResult.Available>(updater.checkRelease()).release
        assertTrue("checksum" in assertIs<InstallResult.Failed>(updater.download(mismatched)).reason)

        server.publish("just some bytes".toByteArray(), "2.0.0", key)
        val notJar = assertIs<CheckResult.Available>(updater.checkRelease()).release
        assertTrue("isn't a ratel-node jar" in assertIs<InstallResult.Failed>(updater.download(notJar)).reason)
        // Neither refused download left a jar at the install path.
        assertFalse(File(dataDir, "ratel-node-all.jar").exists())
    }

    @Test
    fun `the installer takes only a jar with the start class, and reports a failed write`() {
        // The first 40 bytes of a jar aren't a readable jar.
        assertFailsWith<IllegalArgumentException> { installer.checkJar(ReleaseServer.nodeJar().copyOf(40)) }
        // An installer expecting another start class refuses a jar holding only the node's class.
        val other = ReleaseInstaller(File(dataDir, "x.jar").path, File(dataDir, "v").path, "com.other.Main", false)
        assertFailsWith<IllegalArgumentException> { other.checkJar(ReleaseServer.nodeJar()) }
        // A regular file used as the jar's parent folder makes the write fail, and tryInstall
        // reports it as false.
        val blocked = File(dataDir, "a-file").apply { writeText("") }
        val unwritable = ReleaseInstaller(File(blocked, "ratel-node-all.jar").path, File(dataDir, "v").path, NodeConfig.mainClass, true)
        assertFalse(unwritable.tryInstall(ReleaseServer.nodeJar(), "2.0.0"))
    }

    @Test
    fun `no release, no build for this platform and no version are told apart`() {
        // Nothing has been published yet, so the server answers 404 and the check gives NoRelease
        // rather than a failure.
        assertEquals(CheckResult.NoRelease, updater.checkRelease())
        // The server now answers 422, which the updater reports as no build for this machine.
        server.unsupported = true
        assertTrue("no ratel-node build for this machine" in failure())
        // With no running version and no release key, the check fails instead of offering
        // anything.
        val unversioned = ReleaseUpdater(UpdateClient(server.url, "ratel-node"), ReleaseVerifier(null, "ratel-node"), null, installer)
        assertIs<CheckResult.Failed>(unversioned.checkRelease())
    }
}
