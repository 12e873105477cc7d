/*
 * Exercises UpdateCommand's check and update entry points against a local ReleaseServer and
 * asserts their integer results: 0 when nothing newer is published, 1 when a newer signed release
 * exists, and 2 when the command fails. Each test gets its own temporary data directory, whose jar
 * file is the install target, and the server is closed after every test.
 */
package update

import java.io.File
import java.nio.file.Files
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals

class UpdateCommandTest {
    private val server = ReleaseServer()
    private val dataDir: File = Files.createTempDirectory("update-command").toFile()
    private val jar = File(dataDir, "ratel-node-all.jar")
    private val config = NodeConfig("development", server.url, dataDir, jar, supervised = false)

    @AfterTest
    fun stop() = server.close()

    @Test
    fun `check tells none, newer and current apart, and update installs the newer release`() {
        assertEquals(0, UpdateCommand.runCheck(config))
        val newer = ReleaseServer.nodeJar()
        server.publish(newer, "99.0.0", ReleaseServer.standInReleaseKey())
        assertEquals(1, UpdateCommand.runCheck(config))

        // runUpdate returns 2 while the jar file has not been written yet.
        assertEquals(2, UpdateCommand.runUpdate(config), "nothing is installed to update")
        val installed = ReleaseServer.nodeJar("old")
        jar.writeBytes(installed)
        // A successful update puts the new bytes in the jar, keeps the old jar beside it with a
        // ".previous" suffix, and writes the new version to current-version.
        assertEquals(0, UpdateCommand.runUpdate(config))
        assertContentEquals(newer, jar.readBytes())
        assertContentEquals(installed, File(dataDir, "ratel-node-all.jar.previous").readBytes())
        assertEquals("99.0.0", File(dataDir, "current-version").readText().trim())

        // Publishing the running build's own version brings the check back to 0, so an equal
        // version does not count as newer.
        server.publish(newer, VersionInfo.version!!, ReleaseServer.standInReleaseKey())
        assertEquals(0, UpdateCommand.runCheck(config))
    }

    @Test
    fun `an unreachable service or a release the key didn't sign fails the check`() {
        // The release is signed with a freshly generated key rather than the configured one, so
        // the check returns 2, not 1. Once the server is closed, the check gets the same code.
        server.publish(ReleaseServer.nodeJar(), "99.0.0", KeyGenerator.generateKey())
        assertEquals(2, UpdateCommand.runCheck(config))
        server.close()
        assertEquals(2, UpdateCommand.runCheck(config))
    }
}
