package update

import java.io.File
import java.util.Properties

/**
 * The requests and answers exchanged through the `requests` folder of the data folder.
 *
 *  - A request is a file named `<requestId>.update` or `<requestId>.check`, where the request
 *    id is a UUID. The extension tells the kind of request.
 *  - The answer is written to `<requestId>.answer` as properties:
 *     - `status`: `current`, `available`, `updating` or `failed`;
 *     - `version`: the version being described, if any;
 *     - `message`: a description of the status.
 */
object RequestQueue {

    const val REQUESTS_DIRECTORY = "requests"

    const val ANSWER_KIND = "answer"

    /** The program is already running the newest release. */
    const val CURRENT_STATUS = "current"
    /** A newer release exists but hasn't been installed. */
    const val AVAILABLE_STATUS = "available"
    /** An update has started. */
    const val UPDATING_STATUS = "updating"
    /** The check or update failed; nothing was installed. */
    const val FAILED_STATUS = "failed"

    /**
     * Only lowercase-hex UUID names with a .update or .check ending match. Answer files and
     * uppercase ids are ignored.
     */
    private val REQUEST_PATTERN = Regex(
        """^([0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12})\.(update|check)$"""
    )

    // Answers older than this are deleted.
    private const val ANSWER_MAX_AGE_MILLIS = 60L * 60 * 1000

    enum class RequestKind { UPDATE, CHECK }

    class Request(val requestId: String, val kind: RequestKind, val file: File)

    /** Lists the pending requests, oldest to newest. Files whose names aren't requests are ignored. */
    fun listRequests(dataDir: File): List<Request> {
        val directory = File(dataDir, REQUESTS_DIRECTORY)
        /**
         * listFiles returns null when the folder is missing or unreadable, which counts as no
         * requests.
         */
        val files = directory.listFiles().orEmpty()
        val requests = ArrayList<Request>()

        for (file in files) {
            val name = file.name
            val match = REQUEST_PATTERN.matchEntire(name)
            val request = if (match == null) {
                null
            } else {
                val requestId = match.groupValues[1]
                // The pattern allows only "update" or "check", so every other match is a check.
                val kind = if (match.groupValues[2] == "update") RequestKind.UPDATE else RequestKind.CHECK
                Request(requestId, kind, file)
            }

            if (request != null) {
                requests += request
            }
        }

        /**
         * sortedBy is stable, so requests with equal modification times keep the order listFiles
         * gave, which is unspecified.
         */
        return requests.sortedBy { it.file.lastModified() }
    }

    /** Writes the answer for [requestId], replacing any earlier one. [version] may be null. */
    fun writeAnswer(dataDir: File, requestId: String, status: String, version: String?, message: String) {
        val properties = Properties()
        properties.setProperty("status", status)
        // A null version leaves the key out rather than writing an empty value.
        if (version != null) {
            properties.setProperty("version", version)
        }
        properties.setProperty("message", message)

        FileUtils.writeAtomically(File(File(dataDir, REQUESTS_DIRECTORY), "$requestId.$ANSWER_KIND")) {
            // Properties.store always writes a timestamp comment line first, even when the comment
            // is null.
            properties.store(it, null)
        }
    }

    /** Deletes the answers older than [ANSWER_MAX_AGE_MILLIS]. */
    fun deleteStaleAnswers(dataDir: File, nowMillis: Long) {
        val directory = File(dataDir, REQUESTS_DIRECTORY)
        val stale = directory.listFiles().orEmpty()
            .filter { it.name.endsWith(".$ANSWER_KIND") && (nowMillis - it.lastModified() > ANSWER_MAX_AGE_MILLIS) }

        for (file in stale) {
            file.delete()
        }
    }

}
