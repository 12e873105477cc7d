package update

import java.io.File
import java.util.Properties
import kotlin.system.exitProcess
import org.slf4j.LoggerFactory

/**
 * Lets a launcher stop this node and observe it through files in the data directory: the node exits when a
 * **stop-request file** appears, and writes a **status file** with its version, start time and process id.
 */
object ProcessControl {
    private val log = LoggerFactory.getLogger(ProcessControl::class.java)
    const val stopRequestFileName = "stop-request"
    const val statusFileName = "status.properties"

    /**
     * When the node runs under its launcher, starts a daemon thread that exits the JVM once the stop-request
     * file appears.
     */
    fun watchForStopRequest(config: NodeConfig) {
        // Unsupervised nodes start no watch thread, so a stop-request file is ignored.
        if (!config.supervised) {
            return
        }
        val stopRequestFile = File(config.dataDir, stopRequestFileName)
        Thread({ waitForStopRequest(stopRequestFile) }).apply {
            isDaemon = true
            name = "${NodeConfig.appName}-stop-watch"
            start()
        }
    }

    /**
     * Writes the status file with this node's version, start time and process id.
     */
    fun writeStatusFile(config: NodeConfig, version: String) {
        val properties = Properties().apply {
            setProperty("version", version)
            // Epoch milliseconds.
            setProperty("startedAt", System.currentTimeMillis().toString())
            setProperty("pid", ProcessHandle.current().pid().toString())
        }
        FileUtils.writeAtomically(File(config.dataDir, statusFileName)) { output -> properties.store(output, null) }
    }

    private fun waitForStopRequest(file: File) {
        // Checks before the first sleep and never deletes the file. A stop-request file already
        // present at start stops the node at once.
        while (!file.exists()) {
            Thread.sleep(1000)
        }
        log.info("Stop requested, shutting down")
        exitProcess(0)
    }
}
