package update

/**
 * Result of a release lookup: Found, None, Unreachable or UnsupportedPlatform.
 */
sealed interface LookupResult {
    /** A release was found. */
    data class Found(val release: LatestRelease) : LookupResult

    /** No release is available. */
    data object None : LookupResult

    /** The release source could not be reached. */
    data object Unreachable : LookupResult

    /** No releases are served for this platform. */
    data object UnsupportedPlatform : LookupResult
}
