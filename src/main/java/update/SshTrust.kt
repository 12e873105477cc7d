package update

import java.io.File
import java.security.MessageDigest
import java.util.Base64
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Encoded under "r.l", not the class name; an omitted krl decodes as null.
 */
@Serializable
@SerialName("r.l")
data class SshTrustState(
    val digest: String,
    val authorities: List<SshTrustAuthority>,
    val krl: String? = null
)

class SshTrust(private val sshd: SshdServer?,
               private val revokedFile: File,
               private val osName: String = System.getProperty("os.name", "this platform"),
               private val revocationList: RevocationList? = null) {
    private val log: Logger = LoggerFactory.getLogger(SshTrust::class.java)

    sealed interface TrustResult {
        data class Applied(val applied: SshTrustApplied) : TrustResult
        data class Failed(val why: String) : TrustResult
    }

    private sealed interface RevokeResult {
        class Revoked(val note: String?) : RevokeResult
        class Rejected(val reason: String) : RevokeResult
    }

    /**
     * Points the host's sshd at the Burrow's CA keys and revocation list. Settings the host already
     * has are used as they are; the Burrow's own files are pointed at only for a setting that isn't
     * there. Never throws: a failure comes back as [TrustResult.Failed] and is logged.
     */
    @Synchronized
    fun applyTrust(state: SshTrustState): TrustResult {
        val result = try {
            configureTrust(state)
        } catch (t: Throwable) {
            // Catches Throwable so the promise of never throwing holds. A null message falls back
            // to the class name.
            TrustResult.Failed("It failed on this node: ${t.message ?: t::class.java.simpleName}")
        }
        when (result) {
            is TrustResult.Applied -> if (result.applied.changes.isNotEmpty())
                // Nothing is logged when the run changed nothing.
                log.info("SSH trust: {}", result.applied.changes.joinToString("; "))
            is TrustResult.Failed -> log.warn("Couldn't set up SSH trust as the Burrow asked: {}", result.why)
        }
        return result
    }

    private fun configureTrust(state: SshTrustState): TrustResult {
        val authorities = state.authorities
        // No OpenSSH server here: authorities can't be trusted anywhere, so asking for any is a
        // failure; asking for none is a success.
        val sshd = this.sshd ?: return if (authorities.isNotEmpty()) TrustResult.Failed(unsupportedReason())
        else TrustResult.Applied(SshTrustApplied(state.digest))
        if (!sshd.configFile.isFile) {
            // No config file: one isn't created here.
            return if (authorities.isNotEmpty()) {
                TrustResult.Failed("${sshd.configFile} doesn't exist, so sshd has no configuration" +
                        " to trust this Burrow's CAs in.")
            } else TrustResult.Applied(SshTrustApplied(state.digest))
        }

        val text = sshd.configFile.readText()
        // Parse the config with the Burrow's own block taken out. Otherwise its earlier lines
        // would read as host settings, and its own files would be mistaken for the host's.
        val stripped = ManagedBlockEditor.stripManagedBlocks(text)
        // A config sshd can't parse stops everything before any file is written.
        val config = sshd.parseConfig(stripped).let {
            when (it) {
                is SshdServer.ConfigResult.ConfigError -> return TrustResult.Failed(
                        "sshd can't read its own configuration, so nothing was changed: ${it.message}")
                is SshdServer.ConfigResult.ConfigMap -> it
            }
        }
        val caKeysFile = config.firstValue("trustedusercakeys")?.let(::File)
        // sshd may read several revocation lists. Only the first one named gets the Burrow's
        // revocations.
        val revokedKeysFile = config.allValues("revokedkeys").firstOrNull()?.let(::File)
        val managedCaFile = File(sshd.managedDir, TRUSTED_CA_KEYS_FILE)
        val managedRevokedFile = File(sshd.managedDir, REVOKED_KEYS_FILE)
        // Keys are trimmed, and blank or duplicate ones are dropped. Two authorities sharing one
        // CA key give one line.
        val keys = authorities.flatMap { it.keys }.map { it.trim() }.filter { it.isNotEmpty() }.distinct()
        val revoked = authorities.flatMap { it.revoked }
        val changes = mutableListOf<String>()

        val wantedCaKeysFile = when {
            // The host's own CA-keys file gets the Burrow's keys beside its own.
            caKeysFile != null -> {
                // With no authorities, the empty key list takes the Burrow's block back out of the
                // host's file.
                if (writeCaKeys(caKeysFile, keys)) changes.add(
                        if (keys.isEmpty()) "took its CA keys out of $caKeysFile"
                        else "put its CA keys in $caKeysFile, beside the host's own")
                caKeysFile
            }
            authorities.isNotEmpty() -> {
                if (SshdFiles.writeIfChanged(managedCaFile, ManagedBlockEditor.renderBlock(keys).toByteArray()))
                    changes.add("wrote its CA keys to $managedCaFile")
                managedCaFile
            }
            else -> null
        }

        // The revocation list takes the same two paths: the host's own list gets the Burrow's
        // revocations added, otherwise the Burrow's own list is written.
        val wantedRevokedKeysFile = when {
            revokedKeysFile != null -> {
                // A rejection returns before the config is touched. CA-key changes already made
                // above stay.
                val outcome = revokeKeys(revokedKeysFile, revoked, sshd)
                when (outcome) {
                    is RevokeResult.Rejected -> return TrustResult.Failed(outcome.reason)
                    is RevokeResult.Revoked -> outcome.note?.let(changes::add)
                }
                revokedKeysFile
            }
            authorities.isNotEmpty() -> {
                // If no list can be built, it fails before the config points sshd at a file that
                // may not exist.
                val krl = buildRevocationList(state, keys, sshd)
                    ?: return TrustResult.Failed("The revocation list for this host couldn't be made," +
                            " so nothing was pointed at it.")
                if (SshdFiles.writeIfChanged(managedRevokedFile, krl))
                    changes.add("wrote its revocation list to $managedRevokedFile")
                managedRevokedFile
            }
            else -> null
        }

        // The Burrow's own lines sit at the top of the config, and only for settings the host
        // doesn't have.
        val wantedBlockLines = buildList {
            // These lines go at the top because sshd uses the first value it reads for a setting.
            // verifyConfig checks that the first value is the wanted one.
            if (authorities.isNotEmpty() && caKeysFile == null) add("TrustedUserCAKeys ${managedCaFile.absolutePath}")
            if (authorities.isNotEmpty() && revokedKeysFile == null) add("RevokedKeys ${managedRevokedFile.absolutePath}")
        }
        // The owned lines are read from the unstripped text. The config is only rewritten and sshd
        // only reloaded when they differ from the wanted ones.
        val ownedBlockLines = ManagedBlockEditor.extractManagedBlock(text)
        if (ownedBlockLines != wantedBlockLines) {
            // The unstripped original is passed so a failed reload can restore it exactly.
            writeConfigWithReload(sshd, text, ManagedBlockEditor.prependBlock(stripped, wantedBlockLines))
                    ?.let { return TrustResult.Failed(it) }
            changes.add(when {
                wantedBlockLines.isEmpty() -> "took its lines out of ${sshd.configFile} and reloaded sshd"
                ownedBlockLines.isEmpty() ->
                    "pointed sshd at its own files from the top of ${sshd.configFile} and reloaded sshd"
                else -> "changed its lines at the top of ${sshd.configFile} to ${wantedBlockLines.joinToString(" and ")}, " +
                        "and reloaded sshd"
            })
        }

        // The managed files are deleted only after the config stops naming them and sshd has
        // reloaded. Deleting earlier would leave sshd naming a missing RevokedKeys file, which
        // refuses every key login.
        if ((caKeysFile != null || authorities.isEmpty()) && SshdFiles.deleteIfExists(managedCaFile)) {
            changes.add("removed $managedCaFile")
        }
        if ((revokedKeysFile != null || authorities.isEmpty()) && SshdFiles.deleteIfExists(managedRevokedFile)) {
            changes.add("removed $managedRevokedFile")
        }
        // Tidy up the directory the Burrow's files live in, but only once nothing is trusted and it's
        // empty. A host that puts other things in it keeps it.
        if (authorities.isEmpty() && sshd.managedDir.isDirectory
                && sshd.managedDir.list()?.isEmpty() == true) {
            // delete() removes only an empty directory, and the check above already requires that.
            sshd.managedDir.delete()
        }

        // Verification only runs when something is trusted. With no authorities there is nothing
        // sshd has to read.
        if (authorities.isNotEmpty()) {
            verifyConfig(sshd, wantedCaKeysFile, wantedRevokedKeysFile)?.let { return TrustResult.Failed(it) }
            // The sessions the revocation list ended for these authorities go with the changes.
            revocationList?.listRevocations(authorities)?.let(changes::addAll)
        }
        return TrustResult.Applied(SshTrustApplied(
                digest = state.digest,
                trustFile = wantedCaKeysFile?.absolutePath,
                trustShared = caKeysFile != null,
                revokedFile = wantedRevokedKeysFile?.absolutePath,
                revokedShared = revokedKeysFile != null,
                changes = changes))
    }

    /**
     * Writes the Burrow's keys into the host's own CA-keys file under a managed block, beside the
     * keys already there. Returns whether the file changed; a missing file with no keys to write
     * is not created.
     */
    private fun writeCaKeys(file: File, keys: List<String>): Boolean {
        // A missing file with no keys is left missing rather than created empty.
        if (!file.exists() && keys.isEmpty()) return false
        val existing = if (file.exists()) file.readText() else ""
        val updated = ManagedBlockEditor.appendBlock(existing, keys)
        // If the block already matches, the file isn't rewritten.
        return updated != existing && SshdFiles.writeIfChanged(file, updated.toByteArray(Charsets.UTF_8))
    }

    /**
     * Adds the Burrow's revocations to the revocation list the host's sshd already uses, with
     * `ssh-keygen -k -u`, beside the host's own entries. A host file that isn't a KRL gets the
     * revoked certificates' subject keys instead.
     */
    private fun revokeKeys(file: File, revoked: List<SshTrustRevocation>, sshd: SshdServer): RevokeResult {
        // sshd refuses every key login when its RevokedKeys file is missing, so that is a failure
        // and the file is never invented here.
        if (!file.isFile) return RevokeResult.Rejected(
                "sshd's RevokedKeys names $file, which doesn't exist, so sshd refuses every key login" +
                        " on this host. Create the file, or take the setting out of its configuration.")
        val contents = file.readBytes()
        if (!contents.hasPrefix(KRL_MAGIC)) {
            // Not a KRL but a plain list of revoked keys, so the revoked certificates' subject keys
            // are written into it; revocations without a known subject key are left out.
            val keys = revoked.mapNotNull { it.subjectKey?.trim()?.takeIf(String::isNotEmpty) }.distinct()
            // Counts revocations with no usable subject key. The note reports these, since they
            // can't appear in a plain key list.
            val without = revoked.count { it.subjectKey.isNullOrBlank() }
            val note = if (without > 0)
                " ($without issued before the Burrow kept their keys couldn't be listed)" else ""
            return if (writeCaKeys(file, keys)) RevokeResult.Revoked(
                    if (keys.isEmpty()) "took its revocations out of $file"
                    else "listed ${keys.size} revoked certificates' keys in $file$note")
            else RevokeResult.Revoked(if (without > 0) "left $without revocations out of $file$note" else null)
        }

        // Revocations this node already added are remembered in [revokedFile], so only new ones are added.
        val known = readRevokedSet()
        val new = revoked.filterNot { keyFingerprint(it) in known }
        if (new.isEmpty()) return RevokeResult.Revoked(null)

        // ssh-keygen updates a scratch copy in place; the host's file is replaced only once
        // ssh-keygen can read the result.
        val krl = File.createTempFile("ratel-node-krl", ".tmp")
        try {
            krl.writeBytes(contents)
            // `-s` takes one CA key, so ssh-keygen runs once per distinct CA. Three revocations
            // under two CAs make two runs.
            for ((caKey, certificates) in new.groupBy { it.caKey.trim() }) {
                val caFile = writeTempFile("ca", "$caKey\n")
                val serialsFile = writeTempFile("spec",
                        certificates.joinToString("") { "serial: ${it.serial}\n" })
                try {
                    val result = sshd.runner.run(sshd.keygenPath, "-k", "-u", "-f", krl.absolutePath,
                            "-s", caFile.absolutePath, serialsFile.absolutePath)
                    // Returning here leaves the host's file untouched. The outer finally still
                    // deletes the scratch copy.
                    if (!result.isSuccess) return RevokeResult.Rejected("ssh-keygen couldn't add this " +
                            "Burrow's revocations to $file: ${result.output.trim()}")
                } finally {
                    caFile.delete()
                    serialsFile.delete()
                }
            }
            // Any CA key works as the probe, since only whether ssh-keygen can read the list
            // matters.
            if (!checkKrl(krl, new.first().caKey, sshd)) return RevokeResult.Rejected("Adding this Burrow's" +
                    " revocations to $file made a list ssh-keygen can't read, so it was left as it was.")
            SshdFiles.writeIfChanged(file, krl.readBytes())
        } finally {
            krl.delete()
        }

        // Fingerprints are saved only after the host's file is written. Any earlier failure
        // returns first, so those revocations are tried again next time.
        saveRevokedSet(known + new.map(::keyFingerprint))
        return RevokeResult.Revoked("added ${new.size} ${if (new.size == 1) "revocation" else "revocations"}" +
                " to $file, beside the host's own")
    }

    /**
     * Builds the Burrow's own revocation list for this host: the KRL the Burrow sent if ssh-keygen
     * can read it, otherwise an empty one made here for the first CA key. Null without CA keys or
     * when ssh-keygen can't make one.
     */
    private fun buildRevocationList(state: SshTrustState, caKeys: List<String>, sshd: SshdServer): ByteArray? {
        // With authorities but no non-blank keys this returns null, and the caller fails.
        val ca = caKeys.firstOrNull() ?: return null
        val sent = state.krl
        if (sent != null) {
            // Invalid Base64 gives null here and falls through to the warning and an empty list.
            val decoded = runCatching { Base64.getDecoder().decode(sent) }.getOrNull()
            if (decoded != null) {
                val krl = writeTempFile("krl", "")
                krl.writeBytes(decoded)
                // The Burrow's list is used only if ssh-keygen can read it.
                try {
                    // The decoded bytes are returned, not re-read from the probe file, which is
                    // deleted either way.
                    if (checkKrl(krl, ca, sshd)) return decoded
                } finally {
                    krl.delete()
                }
            }
            log.warn("The revocation list the Burrow sent can't be read; keeping an empty one until it sends another")
        }
        val krl = File.createTempFile("ratel-node-krl", ".tmp")
        // The reserved name is freed, so a file there afterwards can only be one ssh-keygen made.
        krl.delete()
        val caFile = writeTempFile("ca", "$ca\n")
        // An empty spec gives a KRL with no revocations, tied to the first CA key.
        val specFile = writeTempFile("spec", "")
        return try {
            val result = sshd.runner.run(sshd.keygenPath, "-k", "-f", krl.absolutePath, "-s", caFile.absolutePath,
                    specFile.absolutePath)
            if (result.isSuccess && krl.isFile) krl.readBytes() else null
        } finally {
            krl.delete()
            caFile.delete()
            specFile.delete()
        }
    }

    /**
     * Asks `ssh-keygen -Q` about [caKey] against the list in [file]: exit code 0 (not revoked) or
     * 1 (revoked) means ssh-keygen could read the list; anything else means it couldn't.
     */
    private fun checkKrl(file: File, caKey: String, sshd: SshdServer): Boolean {
        val key = writeTempFile("probe", "${caKey.trim()}\n")
        return try {
            val exit = sshd.runner.run(sshd.keygenPath, "-Q", "-f", file.absolutePath,
                    key.absolutePath).exitCode
            // Exit codes: 0 means not revoked and 1 means revoked, so both mean the list was read.
            // Any other code means it couldn't be read.
            exit == 0 || exit == 1
        } finally {
            key.delete()
        }
    }

    /**
     * Writes [updated] to sshd's configuration only after sshd accepts it on a scratch copy, then
     * reloads sshd, and puts [original] back if that reload fails. Returns why it failed, or null.
     */
    private fun writeConfigWithReload(sshd: SshdServer, original: String, updated: String): String? {
        val scratch = File.createTempFile(".sshd_config.", ".ratel-node",
                sshd.configFile.absoluteFile.parentFile)
        try {
            scratch.writeText(updated)
            sshd.validateConfig(scratch)?.let { return "sshd refused the change to ${sshd.configFile}," +
                    " so it was left as it was: $it" }
        } finally {
            // The scratch copy is deleted whether or not sshd accepted it.
            scratch.delete()
        }
        SshdFiles.writeIfChanged(sshd.configFile, updated.toByteArray(Charsets.UTF_8))
        sshd.reload()?.let { failure ->
            // Put the file back as it was, and reload again to get back onto it.
            SshdFiles.writeIfChanged(sshd.configFile, original.toByteArray(Charsets.UTF_8))
            // The second reload's result is ignored. The first failure is what gets reported.
            sshd.reload()
            return "sshd couldn't be reloaded with the change, so ${sshd.configFile} was put back as it" +
                    " was: $failure"
        }
        return null
    }

    /** Checks that sshd's configuration now reads the intended files; returns why not, or null. */
    private fun verifyConfig(sshd: SshdServer, caKeysFile: File?, revokedKeysFile: File?): String? {
        val config = sshd.parseConfig(sshd.configFile.readText()).let {
            when (it) {
                is SshdServer.ConfigResult.ConfigError ->
                    return "sshd can't read its configuration after the change: ${it.message}"
                is SshdServer.ConfigResult.ConfigMap -> it
            }
        }
        val caKeysPath = config.firstValue("trustedusercakeys")
        if (caKeysFile != null && caKeysPath != caKeysFile.absolutePath) {
            return "sshd reads its CA keys from ${caKeysPath ?: "nowhere"}, not $caKeysFile;" +
                    " another setting takes precedence"
        }
        // sshd may read several revocation lists; the one written has to be among them.
        if (revokedKeysFile != null && revokedKeysFile.absolutePath !in config.allValues("revokedkeys")) {
            return "sshd doesn't read $revokedKeysFile as its revocation list; another setting" +
                    " takes precedence"
        }
        return null
    }

    /**
     * Identifies a revocation by its CA key's type and blob, without any comment, and its serial,
     * so the same key written with another comment still matches.
     */
    private fun keyFingerprint(revocation: SshTrustRevocation): String {
        // Keeps only the key type and blob. "ssh-ed25519 AAAA… ca@x" and "ssh-ed25519 AAAA…" hash
        // the same.
        val blob = revocation.caKey.trim().split(Regex("\\s+")).take(2).joinToString(" ")
        val hash = MessageDigest.getInstance("SHA-256").digest(blob.toByteArray(Charsets.UTF_8))
        // Gives 64 hex characters, a space, then the serial.
        return hash.joinToString("") { "%02x".format(it) } + " ${revocation.serial}"
    }

    /** Revocations already added to the host's list, as kept in [revokedFile]. */
    private fun readRevokedSet(): Set<String> =
            if (revokedFile.isFile) revokedFile.readLines().filter { it.isNotBlank() }.toSet() else emptySet()

    private fun saveRevokedSet(keys: Set<String>) {
        revokedFile.parentFile?.mkdirs()
        // Entries are sorted, one per line, with a trailing newline, so the same set always writes
        // the same file.
        revokedFile.writeText(keys.sorted().joinToString("\n", postfix = "\n"))
    }

    private fun writeTempFile(prefix: String, content: String): File =
            File.createTempFile("ratel-node-$prefix", ".tmp").also { it.writeText(content) }

    /**
     * Off Linux the reason names the OS. On Linux it names the missing OpenSSH server.
     */
    private fun unsupportedReason(): String = if (osName.lowercase().startsWith("linux")) {
        "This host has no OpenSSH server (sshd and ssh-keygen), so there's nowhere to trust this Burrow's CAs."
    } else {
        "SSH trust is set up on Linux hosts for now; this host runs $osName."
    }

    /**
     * An array shorter than the prefix never matches.
     */
    private fun ByteArray.hasPrefix(prefix: ByteArray): Boolean =
            size >= prefix.size && prefix.indices.all { this[it] == prefix[it] }

    companion object {
        const val TRUSTED_CA_KEYS_FILE = "trusted-user-ca-keys"
        const val REVOKED_KEYS_FILE = "revoked-keys"
        /**
         * ISO-8859-1 maps each character to one byte, giving the eight-byte header a KRL starts
         * with.
         */
        private val KRL_MAGIC = "SSHKRL\n\u0000".toByteArray(Charsets.ISO_8859_1)
    }
}
