/*
 * Both entry points build a fresh ReleaseUpdater from the config and turn its CheckResult into a
 * printed line and an exit code. runCheck stops after the check. runUpdate first requires an
 * installed jar, then continues only when a newer trusted release is Available: it downloads and
 * verifies it, then installs it. Every failure along that path is printed and returns 2 through
 * printFailure.
 */
package update

/**
 * Runs the `check` and `update` operations of the ratel-node updater through [ReleaseUpdater]
 * and prints what happened. Each returns a process exit code: 0 on success, 1 when `check`
 * finds a newer release, and 2 on failure.
 *
 *  - `check`: only asks the service whether a newer release exists.
 *  - `update`: downloads, verifies and installs the newest release.
 */
object UpdateCommand {

    /**
     * Never downloads anything; only Available yields 1, so a caller can tell a pending release
     * apart from up to date (0).
     */
    fun runCheck(config: NodeConfig): Int {
        val result = createUpdater(config).checkRelease()
        return when (result) {
            is ReleaseUpdater.CheckResult.Current -> printOk("ratel-node ${result.version} is up to date.")
            ReleaseUpdater.CheckResult.NoRelease ->
                printOk("No ratel-node release has been published yet.")
            is ReleaseUpdater.CheckResult.Available -> {
                println(
                    "ratel-node ${result.release.version} is available (this is ${result.running}). " +
                        "Run ratel-node-update to install it."
                )
                1
            }
            is ReleaseUpdater.CheckResult.Failed -> printFailure(result.reason)
        }
    }

    fun runUpdate(config: NodeConfig): Int {
        // Checked before any network call: with no jar at jarPath there is nothing to replace, so
        // it fails early with 2.
        if (!config.jarPath.isFile) {
            return printFailure("This isn't an installed ratel-node, so there is nothing to update.")
        }
        val updater = createUpdater(config)
        val result = updater.checkRelease()
        return when (result) {
            is ReleaseUpdater.CheckResult.Current -> printOk("ratel-node ${result.version} is up to date.")
            ReleaseUpdater.CheckResult.NoRelease ->
                printOk("No ratel-node release has been published yet.")
            is ReleaseUpdater.CheckResult.Failed -> printFailure(result.reason)
            is ReleaseUpdater.CheckResult.Available -> {
                println(
                    "Downloading ratel-node ${result.release.version} (this is ${result.running})..."
                )
                // download returns Downloaded only after the checksum and the installer's jar
                // check pass, so tryInstall never receives unverified bytes.
                when (val install = updater.download(result.release)) {
                    is ReleaseUpdater.InstallResult.Failed -> printFailure(install.reason)
                    is ReleaseUpdater.InstallResult.Downloaded ->
                        if (updater.tryInstall(install)) {
                            // A successful install prints nothing further here.
                            0
                        } else {
                            printFailure("Couldn't write ratel-node ${result.release.version} beside the installed one.")
                        }
                }
            }
        }
    }

    /**
     * currentVersion comes from VersionInfo.version; if it is null, checkRelease returns Failed,
     * so both commands exit with 2.
     */
    private fun createUpdater(config: NodeConfig): ReleaseUpdater = ReleaseUpdater(
        releaseSource = UpdateClient(
            baseUrl = config.updateServiceUrl,
            service = NodeConfig.appName,
        ),
        signatureVerifier = ReleaseVerifier.load(service = NodeConfig.appName),
        currentVersion = VersionInfo.version,
        installer = ReleaseUpdater.createInstaller(config)
    )

    private fun printOk(message: String): Int {
        println(message)
        return 0
    }

    private fun printFailure(message: String): Int {
        println(message)
        return 2
    }
}
