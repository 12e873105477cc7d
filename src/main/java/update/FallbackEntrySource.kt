package update

import java.time.Instant

/** Uses [fallback] when [primary] is absent or yields no entries. */
class FallbackEntrySource(
    private val primary: EntrySource?,
    private val fallback: EntrySource,
) : EntrySource {
    override fun entriesSince(instant: Instant): List<CertificateLogin>? {
        val primaryEntries = primary?.entriesSince(instant)
        if (!primaryEntries.isNullOrEmpty()) return primaryEntries

        // If the primary gave an empty list and the fallback fails with null, the empty list is
        // returned instead of null.
        return fallback.entriesSince(instant) ?: primaryEntries
    }
}
