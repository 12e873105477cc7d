package update

import java.io.File
import java.time.Duration
import org.slf4j.LoggerFactory

/**
 * Maps a certificate login back to the sshd session process behind it, and ends that process
 * together with its descendants.
 */
class SshdSessionReaper(
    private val commandRunner: ProcessRunner,
    private val loginctlPath: String?,
    private val procRoot: File = File("/proc"),
    private val gracePeriod: Duration = Duration.ofSeconds(5),
) {
    private val log = LoggerFactory.getLogger(SshdSessionReaper::class.java)

    /**
     * The sshd session process behind [login], or null when it can no longer be identified.
     *
     * Null covers both refusals and races: the process may have exited already, or its pid
     * may have been reused. All of these mean "do not kill".
     */
    fun findSessionProcess(login: CertificateLogin): ProcessHandle? {
        // Checked before anything else, so a pid now held by a non-sshd process is never touched.
        if (!isSshdProcess(login.pid)) return null
        val handle = ProcessHandle.of(login.pid).orElse(null) ?: return null
        val startInstant = handle.info().startInstant().orElse(null) ?: return null
        // The log line is written after authentication completed, so the process must predate it.
        // Anything younger started after its own session is gone and the pid has been reused.
        if (startInstant.isAfter(login.at.plus(startTolerance))) return null
        return handle
    }

    /**
     * Ends each session: its login session via logind when it owns one, otherwise the process family
     * by signal, escalating to SIGKILL after the grace period.
     *
     * Returns the pids of the sessions that are gone.
     */
    fun terminateProcesses(handles: List<ProcessHandle>): Set<Long> {
        // Snapshot children first: once a parent dies they reparent to the reaper, and the
        // descendant walk would miss them at SIGKILL time.
        val familyByHead = handles.associateWith { sessionHead -> listOf(sessionHead) + sessionHead.descendants().toList() }

        for ((sessionHead, family) in familyByHead) {
            // When logind ends the session, its scope goes with it, so the family is signalled
            // only on fallback.
            if (!endLoginSession(sessionHead)) {
                for (process in family) process.destroy()
            }
        }
        // Only session heads are waited on; descendants are judged again below.
        waitForExit(handles, gracePeriod)

        // Never force-kill a descendant we no longer recognize as sshd: it may have been reused while
        // waiting.
        val survivors = handles.filter { it.isAlive }
        for (sessionHead in survivors) {
            familyByHead.getValue(sessionHead)
                .filter { it == sessionHead || isSshdProcess(it.pid()) }
                .forEach { it.destroyForcibly() }
        }
        if (survivors.isNotEmpty()) waitForExit(survivors, forceKillWait)
        // Only heads are reported. A head whose descendants survive still counts as gone.
        return handles.filterNot { it.isAlive }.map { it.pid() }.toSet()
    }

    /** Asks systemd-logind to end the session [head] leads. Returns false to fall back to signals. */
    private fun endLoginSession(head: ProcessHandle): Boolean {
        val loginctl = loginctlPath ?: return false
        val cgroup = runCatching { File(procRoot, "${head.pid()}/cgroup").readText() }.getOrNull() ?: return false
        // The session id comes from the "/session-<id>.scope" element of the head's cgroup path.
        val sessionId = sessionScopeRegex.find(cgroup)?.groupValues?.get(1) ?: return false
        // Only a session that head leads may be terminated this way; otherwise signal the pid alone.
        val leader = commandRunner.run(loginctl, "show-session", sessionId, "--property=Leader", "--value")
        // Output ends with a newline, hence trim before comparing pids.
        if (!leader.isSuccess || leader.output.trim() != head.pid().toString()) return false
        if (!commandRunner.run(loginctl, "terminate-session", sessionId).isSuccess) return false
        log.info("Asked logind to end login session {}, which sshd process {} leads", sessionId, head.pid())
        return true
    }

    /** Whether [pid] currently runs under a name starting with sshd. */
    private fun isSshdProcess(pid: Long): Boolean {
        // An unreadable comm, as when the process has exited, reads as not sshd.
        val comm = runCatching { File(procRoot, "$pid/comm").readText().trim() }.getOrNull() ?: return false
        return comm.startsWith("sshd")
    }

    private fun waitForExit(handles: List<ProcessHandle>, timeout: Duration) {
        val deadline = System.nanoTime() + timeout.toNanos()
        while (handles.any { it.isAlive } && System.nanoTime() < deadline) {
            Thread.sleep(50)
        }
    }

    private companion object {
        /**
         * MULTILINE lets $ match at each line end of the multi-line cgroup file.
         */
        val sessionScopeRegex = Regex("/session-([A-Za-z0-9]+)\\.scope(?:/|$)", RegexOption.MULTILINE)

        /** The time between authentication and the log line that reports it. */
        val startTolerance: Duration = Duration.ofSeconds(2)

        val forceKillWait: Duration = Duration.ofSeconds(2)
    }
}
