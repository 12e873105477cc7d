/*
 * Tests RequestQueue's files in the requests folder under dataDir. Request files are named by a
 * lowercase UUID with a .check or .update suffix and are listed oldest first. Answers are written
 * as properties files named by the request id, and answers older than an hour are deleted, judged
 * by modification time.
 */
package update

import java.io.File
import java.nio.file.Files
import java.util.Properties
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class RequestQueueTest {
    private val dataDir: File = Files.createTempDirectory("requests").toFile()
    private val requests = File(dataDir, RequestQueue.REQUESTS_DIRECTORY).apply { mkdirs() }
    /**
     * Two lowercase UUIDs, so their names qualify as requests.
     */
    private val id = "0f8fad5b-d9cb-469f-a165-70867728950e"
    private val other = "7c9e6679-7425-40de-944b-e07fc1f90ae7"

    @Test
    fun `only lowercase uuid check and update files are requests, oldest first`() {
        // The update file is made first but given the later modification time, so listing sorts by
        // time, not by creation or name.
        File(requests, "$other.update").apply { writeText(""); setLastModified(2_000_000) }
        File(requests, "$id.check").apply { writeText(""); setLastModified(1_000_000) }
        // Each name breaks one rule: an answer suffix, an uppercase id, an extra suffix, an id
        // that isn't a UUID, and an unknown suffix.
        for (name in listOf("$id.answer", "${id.uppercase()}.check", "$id.check.tmp", "notes.update", "$id.txt")) {
            File(requests, name).writeText("")
        }
        val listed = RequestQueue.listRequests(dataDir).map { it.requestId to it.kind }
        assertEquals(listOf(id to RequestQueue.RequestKind.CHECK, other to RequestQueue.RequestKind.UPDATE), listed)
        // A missing folder lists as empty instead of failing.
        assertEquals(emptyList(), RequestQueue.listRequests(File(dataDir, "missing")))
    }

    @Test
    fun `an answer holds status, version and message, and leaves out a missing version`() {
        RequestQueue.writeAnswer(dataDir, id, RequestQueue.AVAILABLE_STATUS, "2.0.0", "newer")
        // A null version leaves the version key out of the answer file.
        RequestQueue.writeAnswer(dataDir, other, RequestQueue.FAILED_STATUS, null, "no")
        val answer = Properties().apply { File(requests, "$id.answer").inputStream().use(::load) }
        assertEquals<Map<Any, Any>>(mapOf("status" to "available", "version" to "2.0.0", "message" to "newer"), answer.toMap())
        val failed = Properties().apply { File(requests, "$other.answer").inputStream().use(::load) }
        assertEquals<Map<Any, Any>>(mapOf("status" to "failed", "message" to "no"), failed.toMap())
    }

    @Test
    fun `answers older than an hour are deleted, other files kept`() {
        // The current time is passed in, so ages are measured from it rather than from the clock.
        val now = 10_000_000_000L
        // 3600001 ms is just over an hour and goes; 3599000 ms is just under and stays; the
        // request file stays however old, since only answers are removed.
        val stale = File(requests, "$id.answer").apply { writeText(""); setLastModified(now - 3_600_001) }
        val fresh = File(requests, "$other.answer").apply { writeText(""); setLastModified(now - 3_599_000) }
        val request = File(requests, "$id.check").apply { writeText(""); setLastModified(0) }
        RequestQueue.deleteStaleAnswers(dataDir, now)
        assertFalse(stale.exists())
        assertTrue(fresh.exists() && request.exists())
    }
}
