/*
 * Drives UpdateScheduler through a ReleaseUpdater that believes it runs 1.0.0 and verifies
 * releases against a freshly generated key. Requests are empty files named by id with a .check or
 * .update suffix in dataDir/requests, and answers come back as properties files named by id with
 * an .answer suffix. Time reaches the scheduler through an injected clock lambda, so a test moves
 * time by reassigning a local variable.
 */
package update

import java.io.File
import java.nio.file.Files
import java.time.Duration
import java.time.ZonedDateTime
import java.util.Properties
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse

class UpdateSchedulerTest {
    private val server = ReleaseServer()
    private val key = KeyGenerator.generateKey()
    private val dataDir: File = Files.createTempDirectory("scheduler").toFile()
    private val updater = ReleaseUpdater(UpdateClient(server.url, "ratel-node"),
        ReleaseVerifier(KeyGenerator.publicKey(key), "ratel-node"), "1.0.0", ReleaseServer.installer(dataDir))

    @AfterTest
    fun stop() = server.close()

    /**
     * Loads an answer file as Properties so that its status and version keys can be asserted.
     */
    private fun answer(id: String): Map<Any, Any> =
        Properties().apply { File(dataDir, "requests/$id.answer").inputStream().use(::load) }.toMap()

    @Test
    fun `a running node answers check and update requests once each`() {
        server.publish(ReleaseServer.nodeJar(), "1.1.0", key)
        val check = "0f8fad5b-d9cb-469f-a165-70867728950e"
        val update = "7c9e6679-7425-40de-944b-e07fc1f90ae7"
        File(dataDir, "requests").mkdirs()
        File(dataDir, "requests/$check.check").writeText("")
        File(dataDir, "requests/$update.update").writeText("")
        // The config is not supervised, which is the case where the update request is answered
        // "failed".
        val config = NodeConfig("development", server.url, dataDir, File(dataDir, "ratel-node-all.jar"), supervised = false)

        UpdateScheduler(config, updater).processRequests()
        assertEquals("available", answer(check)["status"])
        assertEquals("1.1.0", answer(check)["version"])
        // Without its launcher the node can't come back on a new jar, so it refuses to install.
        assertEquals("failed", answer(update)["status"])
        assertFalse(File(dataDir, "requests/$check.check").exists())
        // Two requests were handled, yet the server counts a single lookup.
        assertEquals(1, server.lookups)
    }

    @Test
    fun `a schedule starts its clock, then checks once due`() {
        // The published version equals the updater's 1.0.0, so a check finds nothing to install.
        server.publish(ReleaseServer.nodeJar(), "1.0.0", key)
        File(dataDir, UpdateScheduleStore.SETTINGS_FILE_NAME).writeText("mode=every\neveryHours=1\n")
        var now = ZonedDateTime.parse("2026-05-20T10:00:00Z")
        val config = NodeConfig("development", server.url, dataDir, File(dataDir, "ratel-node-all.jar"), supervised = true)
        // The lambda reads the current value of now, so each later reassignment moves the
        // scheduler's clock.
        val scheduler = UpdateScheduler(config, updater) { now }

        // The first run only records the current time as the last run. The lookup count is still 0
        // afterwards.
        scheduler.runCheck()
        assertEquals(now.toInstant(), UpdateScheduleStore.readLastRun(dataDir))
        // 59 minutes is short of the one-hour schedule, so no lookup happens.
        now += Duration.ofMinutes(59)
        scheduler.runCheck()
        assertEquals(0, server.lookups)
        now += Duration.ofMinutes(1)
        // At exactly 60 minutes the check runs, making one lookup and storing the new last-run
        // time.
        scheduler.runCheck()
        assertEquals(1, server.lookups)
        assertEquals(now.toInstant(), UpdateScheduleStore.readLastRun(dataDir))

        File(dataDir, UpdateScheduleStore.SETTINGS_FILE_NAME).writeText("mode=off\n")
        // Switching the mode to off clears the stored last run, so readLastRun returns null.
        scheduler.runCheck()
        assertEquals(null, UpdateScheduleStore.readLastRun(dataDir))
    }
}
