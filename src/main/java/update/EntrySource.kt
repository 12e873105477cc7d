package update

import java.time.Instant

/** Where sshd's certificate logins are read from: the journal, or a syslog file. */
interface EntrySource {
    /** The certificate logins logged since [instant], or null when the source can't be read. */
    fun entriesSince(instant: Instant): List<CertificateLogin>?
}
