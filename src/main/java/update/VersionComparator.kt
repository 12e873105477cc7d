package update

/*
 * Version comparison for agent self-update.
 *
 * Parses `MAJOR.MINOR.PATCH[-pre-release]` and compares via [VersionKey].
 */

/**
 * @return true iff [candidate] is strictly newer than [current].
 *   Unparseable versions are treated as not newer.
 */
fun isNewer(candidate: String, current: String): Boolean {
    val c = parseVersion(candidate) ?: return false
    val n = parseVersion(current) ?: return false
    return c.compareVersion(n) > 0
}

private fun parseVersion(s: String): VersionKey? {
    // Only the first hyphen splits, so "1.2.3-rc-1" has pre-release "rc-1".
    val (coreStr, pre) = s.split("-", limit = 2).let { it[0] to it.getOrNull(1) }
    val core = coreStr.split(".").takeIf { it.size == 3 } ?: return null
    // A non-integer part such as "1.x.3" makes the whole version null.
    val parts = core.map { it.toIntOrNull() ?: return null }
    return VersionKey(parts[0], parts[1], parts[2], pre)
}
