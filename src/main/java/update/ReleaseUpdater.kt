package update

import java.io.File

/**
 * Brings the installed `ratel-node` program up to date with the newest release.
 *
 * This is core logic only: it checks, downloads and installs. Input, output and the exit code
 * are handled by [UpdateCommand].
 *
 * A release is installed only after it reports that ratel-node produced it, is signed by
 * RatelKey, matches its checksum, and looks like a ratel-node program. Until all of that
 * passes, the installed program is untouched.
 *
 * It only talks to the update service through [UpdateClient] and installs through
 * [ReleaseInstaller], so both can be replaced by fakes.
 */
class ReleaseUpdater(
    private val releaseSource: UpdateClient,
    private val signatureVerifier: ReleaseVerifier,
    private val currentVersion: String?,
    private val installer: ReleaseInstaller,
) {

    /** What a check found out. */
    sealed interface CheckResult {
        /** Nothing is newer than the running [version]. */
        data class Current(val version: String) : CheckResult
        /** [release] is newer than [running]. */
        data class Available(val running: String, val release: LatestRelease) : CheckResult
        /** No release has been published for this build yet. */
        data object NoRelease : CheckResult
        /** The release couldn't be fetched or trusted at all — show [reason]. */
        data class Failed(val reason: String) : CheckResult
    }

    /** What staging a release produced. */
    sealed interface InstallResult {
        /** The new program is downloaded, verified, and ready to [install]. */
        class Downloaded(val release: LatestRelease, val jarBytes: ByteArray) : InstallResult
        /** Nothing was installed — show [reason]. */
        data class Failed(val reason: String) : InstallResult
    }

    /**
     * Asks the update service whether a newer ratel-node release exists.
     *
     * A release that belongs to another service or isn't signed is refused as
     * [CheckResult.Failed]. A trusted release that is not newer is [CheckResult.Current],
     * and no release at all is [CheckResult.NoRelease]. Any failure to get through is
     * [CheckResult.Failed].
     */
    fun checkRelease(): CheckResult {
        // Without a release version there is nothing to compare against, so this fails before
        // contacting the update service.
        val version = currentVersion
            ?: return CheckResult.Failed("This build has no release version, so it can't be compared.")
        return when (val lookup = releaseSource.fetchLatest()) {
            is LookupResult.Found -> {
                val release = lookup.release
                // The service name is checked before the signature, so a release of another
                // service is refused whatever its signature says.
                if (release.service != NodeConfig.appName) {
                    return CheckResult.Failed("The update service offered a release of another app, so it was refused.")
                }
                if (!signatureVerifier.verify(release)) {
                    return CheckResult.Failed(
                        "The latest release (${release.version}) isn't signed by RatelKey, so it was refused."
                    )
                }
                // Whenever isNewer is false, the running version is reported as current, even if
                // the published release is older. An update therefore never goes backwards.
                if (isNewer(release.version, version)) {
                    CheckResult.Available(running = version, release = release)
                } else {
                    CheckResult.Current(version = version)
                }
            }
            LookupResult.None -> CheckResult.NoRelease
            LookupResult.Unreachable -> CheckResult.Failed("Couldn't reach the update service.")
            LookupResult.UnsupportedPlatform -> CheckResult.Failed("There is no ratel-node build for this machine.")
        }
    }

    /**
     * Downloads [release] and verifies it. The program it produces is installed separately
     * by [install] or [tryInstall].
     *
     * The download must match the release's checksum and pass the installer's jar check;
     * otherwise nothing is returned to install.
     */
    fun download(release: LatestRelease): InstallResult {
        val downloadedJar = releaseSource.download(release.version, release.size)
            ?: return InstallResult.Failed("Couldn't download ratel-node ${release.version}.")
        // The checksum runs before the jar check, so bytes that differ from the published release
        // are never inspected as a jar.
        if (Sha256Hasher.sha256Base64(downloadedJar) != release.checksum) {
            return InstallResult.Failed("ratel-node ${release.version} didn't match its checksum, so it was refused.")
        }
        // Only IllegalArgumentException becomes a refusal. Any other exception from checkJar
        // reaches the caller.
        try {
            installer.checkJar(downloadedJar)
        } catch (e: IllegalArgumentException) {
            return InstallResult.Failed(
                "The download for ${release.version} isn't a ratel-node jar, so it was refused."
            )
        }
        // The array returned here is the one that was hashed and checked, so the verified bytes
        // are the ones installed.
        return InstallResult.Downloaded(release, downloadedJar)
    }

    /** Installs bytes that [download] has downloaded and checked. */
    fun install(downloaded: InstallResult.Downloaded) {
        // Failures surface however installer.install reports them. tryInstall is the variant that
        // returns a Boolean instead.
        installer.install(downloaded.jarBytes, downloaded.release.version)
    }

    /** Installs the program, or returns false if it can't write it. */
    fun tryInstall(downloaded: InstallResult.Downloaded): Boolean =
        installer.tryInstall(downloaded.jarBytes, downloaded.release.version)

    companion object {
        // The version marker is kept in the data folder, apart from the jar, and the installer is
        // told to keep a backup.
        fun createInstaller(config: NodeConfig): ReleaseInstaller = ReleaseInstaller(
            installPath = config.jarPath.path,
            versionMarkerPath = File(config.dataDir, "current-version").path,
            fullClassName = NodeConfig.mainClass,
            keepBackup = true,
        )
    }
}
