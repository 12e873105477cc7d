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

/** A parsed `MAJOR.MINOR.PATCH[-preRelease]` version, ordered as semantic versions are. */
data class VersionKey(val major: Int, val minor: Int, val patch: Int, val preRelease: String?) {
    /** Negative, zero or positive as this version is older than, the same as or newer than [other]. */
    fun compareVersion(other: VersionKey): Int {
        val core = compareValuesBy(this, other, { it.major }, { it.minor }, { it.patch })
        if (core != 0) return core
        // A release is newer than any of its own pre-releases.
        if (preRelease == null || other.preRelease == null) {
            return (preRelease == null).compareTo(other.preRelease == null)
        }
        val mine = preRelease.split('.')
        val theirs = other.preRelease.split('.')
        for ((a, b) in mine.zip(theirs)) {
            val order = compareIdentifiers(a, b)
            if (order != 0) return order
        }
        // Equal so far: more identifiers is newer ("rc.1.1" after "rc.1").
        return mine.size.compareTo(theirs.size)
    }

    /** Numbers compare numerically and below words; words compare by their characters. */
    private fun compareIdentifiers(a: String, b: String): Int {
        val x = a.takeIf { it.all(Char::isDigit) }?.toBigIntegerOrNull()
        val y = b.takeIf { it.all(Char::isDigit) }?.toBigIntegerOrNull()
        return when {
            x != null && y != null -> x.compareTo(y)
            x != null -> -1
            y != null -> 1
            else -> a.compareTo(b)
        }
    }
}
