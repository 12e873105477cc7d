package update

import java.io.File
import java.util.concurrent.CountDownLatch
import org.slf4j.LoggerFactory

/**
 * Starts a node: checks for updates, accepting only releases that its [ReleaseVerifier] trusts, then connects
 * to the Burrow named by the node's identity.
 *
 * The values that differ between a production node and a local development node come from [NodeConfig].
 *
 * A node can start without having joined a Burrow yet. It then logs how to join and keeps polling for an
 * identity in the background, connecting once `ratel-node setup` has written one.
 */
class NodeLauncher(private val config: NodeConfig) {
    private val log = LoggerFactory.getLogger(NodeLauncher::class.java)

    /**
     * Starts the node and then blocks the calling thread for as long as the process runs.
     */
    fun start() {
        // Runs before anything is written into the data directory, including the status file
        // below.
        FilePermissions.restrictToOwner(config.dataDir)

        // "dev" only labels the logs and the status file; the updater gets the raw version, which
        // may be null.
        val version = VersionInfo.version ?: "dev"
        log.info("ratel-node {} starting", version)
        if (!config.supervised) {
            log.warn("Not running under its launcher, so this node won't install updates")
        }
        val verifier = ReleaseVerifier.load(NodeConfig.appName)
        if (!verifier.hasPublicKey) {
            log.error("This build has no release key, so it will refuse every update")
        }
        ProcessControl.watchForStopRequest(config)

        val updater = ReleaseUpdater(
            releaseSource = UpdateClient(config.updateServiceUrl, NodeConfig.appName),
            signatureVerifier = verifier,
            currentVersion = VersionInfo.version,
            installer = ReleaseUpdater.createInstaller(config)
        )
        // Updates are scheduled before the identity is checked, so a node that hasn't joined a
        // Burrow still updates.
        UpdateScheduler(config, updater).start()

        ProcessControl.writeStatusFile(config, version)
        log.info(
            "ratel-node {} running; automatic updates: {}",
            version,
            UpdateScheduleStore.describe(
                UpdateScheduleStore.readSchedule(config.dataDir)
            )
        )

        val identity = IdentityStore.loadIdentity(config.dataDir)
        if (identity == null) {
            log.warn(
                "This node isn't connected to a Burrow yet. Run `ratel-node setup` from its folder as root or an " +
                    "administrator, and paste a token from the Nodes tab in your Burrow"
            )
            startSetupWatch()
        } else {
            connectToBurrow(identity)
        }
        // Never counted down. The setup and stop watches are daemon threads, so this wait keeps
        // the JVM alive, and a stop request ends it through exitProcess.
        CountDownLatch(1).await()
    }

    /**
     * Connects to the Burrow named by [identity] using the node's stored key, handing the connection the SSH
     * trust of the detected SSH daemon, if there is one. Logs and gives up when the key is missing.
     */
    private fun connectToBurrow(identity: NodeIdentity) {
        val nodeKey = IdentityStore.loadNodeKey(config.dataDir)
        if (nodeKey == null) {
            log.error(
                "This node is set up for {}, but its key is missing from {}, so it can't connect",
                identity.burrowName, File(config.dataDir, IdentityStore.identityDirName)
            )
            return
        }
        log.info("Set up for {} as {}; connecting to {}", identity.burrowName, identity.name, identity.url)
        // With no SSH daemon found, sshd is null and so are the revocations.
        val sshd = SshdServer.detect()
        val sshTrust = SshTrust(
            sshd,
            revokedFile = File(config.dataDir, "ssh-trust/revocations-added"),
            revocationList = sshd?.let { RevocationList.create(it.runner) }
        )
        BurrowLink(identity, nodeKey, NodeInstructions(sshTrust = sshTrust)).start()
    }

    /**
     * Watches in the background for `ratel-node setup` to give this node an identity, and connects once it
     * has one.
     */
    private fun startSetupWatch() {
        Thread({ pollForSetup() }, "${NodeConfig.appName}-setup-watch").apply {
            isDaemon = true
            start()
        }
    }

    private fun pollForSetup() {
        var identity: NodeIdentity?
        do {
            // Sleeps before the first check because start() has just found no identity. It then
            // polls every 5 seconds with no timeout.
            Thread.sleep(watchIntervalMillis)
            identity = IdentityStore.loadIdentity(config.dataDir)
        } while (identity == null)
        // If the key is still missing, this logs and returns, and polling does not resume.
        connectToBurrow(identity)
    }

    private companion object {
        const val watchIntervalMillis = 5_000L
    }
}
