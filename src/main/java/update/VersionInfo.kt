package update

/**
 * Reports which version of the node is running, read from the jar manifest or from a bundled version
 * resource; null when neither has one (for example when run from an IDE).
 */
object VersionInfo {
    private const val templateResource = "/ratel-node-version.txt"

    /** Memoised so the manifest and the resource are read only once. */
    val version: String? by lazy { readVersion() }

    private fun readVersion(): String? {
        // The package is null when there is no package information. A blank manifest version
        // counts as missing, so the resource is tried next.
        val fromManifest = VersionInfo::class.java.`package`?.implementationVersion
            ?.takeIf { it.isNotBlank() }
        if (fromManifest != null) return fromManifest

        // Trimmed so a trailing newline in the resource doesn't become part of the version.
        return VersionInfo::class.java.getResource(templateResource)
            ?.readText()?.trim()
            ?.takeIf { it.isNotBlank() }
    }
}
