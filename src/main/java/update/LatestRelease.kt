package update

import kotlinx.serialization.Serializable

/**
 * Metadata for a single release.
 *
 * @property service the service name
 * @property version version string
 * @property checksum checksum of the binary
 * @property size binary size in bytes
 * @property signature base64-encoded signature, or null if the release is unsigned
 * @property releaseNotes release notes, if any
 * @property platform target platform identifier
 */
@Serializable
data class LatestRelease(
    val service: String,
    val version: String,
    val checksum: String,
    val size: Long,
    val signature: String? = null,
    val releaseNotes: String? = null,
    val platform: String = Platform.ANY.value,
)
