package update

import org.slf4j.LoggerFactory
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/**
 * Keeps the node's automatic update checks running, and answers the `ratel-node-update` command's requests.
 *
 * It wakes every [REQUEST_PERIOD_SECONDS] second to take a request the command has left (quickly, so the command never
 * waits long), and every [SCHEDULE_PERIOD_SECONDS] seconds to see whether a scheduled check is due. The schedule is
 * re-read each time, so changing it with `ratel-node-update` takes effect within a minute without restarting anything.
 */
class UpdateScheduler(
    private val config: NodeConfig,
    private val updater: ReleaseUpdater,
    private val clock: () -> ZonedDateTime = { ZonedDateTime.now() },
) {
    private val log = LoggerFactory.getLogger(UpdateScheduler::class.java)

    fun start() {
        // With one thread, request answers and scheduled checks never run at the same time, but a
        // slow check or download holds up requests. As a daemon thread it doesn't keep the process
        // alive.
        val executor = Executors.newSingleThreadScheduledExecutor { Thread(it, "ratel-node-updates").apply { isDaemon = true } }
        // Fixed delay measures from the end of each run, so slow runs never pile up.
        executor.scheduleWithFixedDelay({ pollRequestsSafely() }, REQUEST_PERIOD_SECONDS, REQUEST_PERIOD_SECONDS, TimeUnit.SECONDS)
        executor.scheduleWithFixedDelay({ runCheckSafely() }, SCHEDULE_PERIOD_SECONDS, SCHEDULE_PERIOD_SECONDS, TimeUnit.SECONDS)
    }

    /**
     * Answer every request the command has left, taking each one whose file this call manages to delete. Old answers
     * the command didn't collect are cleared first.
     */
    fun processRequests() {
        val dir = config.dataDir
        // Stale answers are judged by system time, not by the injected clock.
        RequestQueue.deleteStaleAnswers(dir, System.currentTimeMillis())
        for (request in RequestQueue.listRequests(dir)) {
            // Only the call whose delete succeeds answers the request, so each request is answered
            // at most once. A file that can't be deleted is skipped and left for a later pass.
            if (!request.file.delete()) continue
            when (request.kind) {
                RequestQueue.RequestKind.CHECK -> answerCheck(request.requestId)
                RequestQueue.RequestKind.UPDATE -> answerUpdate(request.requestId)
            }
        }
    }

    private fun answerCheck(requestId: String) {
        when (val result = updater.checkRelease()) {
            is ReleaseUpdater.CheckResult.Current -> reply(requestId, RequestQueue.CURRENT_STATUS, result.version, "ratel-node ${result.version} is up to date.")
            // A missing release is reported with the "current" status.
            ReleaseUpdater.CheckResult.NoRelease -> reply(requestId, RequestQueue.CURRENT_STATUS, null, "No ratel-node release has been published yet.")
            is ReleaseUpdater.CheckResult.Available -> reply(
                requestId, RequestQueue.AVAILABLE_STATUS, result.release.version,
                "ratel-node ${result.release.version} is available (this is ${result.running}). " +
                    "Run ratel-node-update to install it.",
            )
            is ReleaseUpdater.CheckResult.Failed -> reply(requestId, RequestQueue.FAILED_STATUS, null, result.reason)
        }
    }

    /**
     * Installs the latest release on the command's request. This only works when the node runs under its launcher;
     * the outcome is reported back to the command.
     */
    private fun answerUpdate(requestId: String) {
        // This is refused before any release lookup, since an unsupervised node couldn't install
        // the result.
        if (!config.supervised) {
            reply(requestId, RequestQueue.FAILED_STATUS, null, "This node isn't running under its launcher, so it can't install an update.")
            return
        }
        when (val result = updater.checkRelease()) {
            is ReleaseUpdater.CheckResult.Current ->
                reply(requestId, RequestQueue.CURRENT_STATUS, result.version, "ratel-node ${result.version} is up to date.")

            ReleaseUpdater.CheckResult.NoRelease ->
                reply(requestId, RequestQueue.CURRENT_STATUS, null, "No ratel-node release has been published yet.")

            is ReleaseUpdater.CheckResult.Failed ->
                reply(requestId, RequestQueue.FAILED_STATUS, null, result.reason)

            is ReleaseUpdater.CheckResult.Available -> when (val install = updater.download(result.release)) {
                is ReleaseUpdater.InstallResult.Failed ->
                    reply(requestId, RequestQueue.FAILED_STATUS, null, install.reason)

                is ReleaseUpdater.InstallResult.Downloaded -> {
                    val version = install.release.version
                    log.info("Installing ratel-node {} (was {}) on request; restarting", version, result.running)
                    // The answer is written before install so the command has it before the
                    // restart the log announces.
                    reply(requestId, RequestQueue.UPDATING_STATUS, version, "Installing ratel-node $version (was ${result.running}).")
                    updater.install(install)
                }
            }
        }
    }

    /** Run a scheduled check if one is due, recording that it ran (or simply starting the clock the first time round). */
    fun runCheck() {
        val dir = config.dataDir
        val schedule = UpdateScheduleStore.readSchedule(dir)
        if (schedule == UpdateScheduleStore.Schedule.Off) {
            // Dropping the state means switching the schedule back on is treated as first sight
            // again. The clock restarts instead of a check falling due at once against an old last
            // run.
            UpdateScheduleStore.clearState(dir)
            return
        }

        val now = clock()
        val lastRun = UpdateScheduleStore.readLastRun(dir)
        if (lastRun == null) {
            // First sight of this schedule: start the clock and say what to expect, rather than checking instantly at
            // whatever moment the schedule was switched on.
            UpdateScheduleStore.writeLastRun(dir, now.toInstant())
            // This is never null here, because Off returned earlier.
            val first = UpdateScheduleStore.nextRunTime(schedule, now.toInstant(), now.zone)
            log.info("Automatic updates are on ({}); the first check is at {}", UpdateScheduleStore.describe(schedule),
                first?.format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm z")))
            return
        }

        if (!UpdateScheduleStore.isDue(schedule, lastRun, now)) return
        // The run is recorded before the check so a failing or throwing check waits for the next
        // period instead of being retried every minute.
        UpdateScheduleStore.writeLastRun(dir, now.toInstant())

        // Because the run is already recorded, this warning comes once per period rather than
        // every minute.
        if (!config.supervised) {
            log.warn("A scheduled update check is due, but this node isn't running under its launcher; skipping it")
            return
        }
        when (val result = updater.checkRelease()) {
            is ReleaseUpdater.CheckResult.Current -> log.info("Scheduled update check: ratel-node {} is up to date", result.version)
            ReleaseUpdater.CheckResult.NoRelease -> log.info("Scheduled update check: no ratel-node release has been published yet")
            is ReleaseUpdater.CheckResult.Failed -> log.warn("Scheduled update check failed: {}", result.reason)
            is ReleaseUpdater.CheckResult.Available -> when (val install = updater.download(result.release)) {
                is ReleaseUpdater.InstallResult.Failed -> log.warn("Scheduled update to {} failed: {}", result.release.version, install.reason)
                is ReleaseUpdater.InstallResult.Downloaded -> {
                    log.info("Installing ratel-node {} (was {}) on schedule; restarting", install.release.version, result.running)
                    updater.install(install)
                }
            }
        }
    }

    private fun reply(requestId: String, status: String, version: String?, message: String) {
        log.info("Answered a request from the update command: {}", message)
        RequestQueue.writeAnswer(config.dataDir, requestId, status, version, message)
    }

    /**
     * [processRequests] run with failures caught: a scheduled executor stops repeating a task that throws, and a
     * hiccup here mustn't stop the command's later requests from being answered.
     */
    private fun pollRequestsSafely() {
        try {
            processRequests()
        } catch (t: Throwable) {
            log.warn("Couldn't answer an update request: {}", t.message)
        }
    }

    // Failures are caught for the same reason as in pollRequestsSafely, so later scheduled checks
    // keep running.
    private fun runCheckSafely() {
        try {
            runCheck()
        } catch (t: Throwable) {
            log.warn("The scheduled update check failed: {}", t.message)
        }
    }

    private companion object {
        /** How often a waiting request from the command is picked up. */
        const val REQUEST_PERIOD_SECONDS = 1L

        /** How often the schedule is looked at to see whether a check is due. */
        const val SCHEDULE_PERIOD_SECONDS = 60L
    }
}
