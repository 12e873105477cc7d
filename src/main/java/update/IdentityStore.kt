package update

import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.nio.file.attribute.PosixFilePermissions
import java.util.Base64
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * File-backed durable identity store:
 *
 *   `"$dir/identity/"`  (dir `700`)
 *     `node.key`              32 bytes, base64
 *     `node.json`             `NodeIdentity`, `Json { ignoreUnknownKeys = true }`
 *     `pending.key`           present only between mint and registration confirmation
 *     `pending.for`           the value the pending key belongs to
 *
 * Every write is atomic-replace (temp → rename). Written files are `600`.
 */
object IdentityStore {

    const val identityDirName = "identity"
    const val nodeKeyName = "node.key"
    const val nodeJsonName = "node.json"
    private const val pendingKeyName = "pending.key"
    private const val pendingForName = "pending.for"

    private fun identityDir(dir: File): File = File(dir, identityDirName)

    fun loadIdentity(dir: File): NodeIdentity? = runCatching {
        val f = File(identityDir(dir), nodeJsonName)
        if (!f.isFile) null else json.decodeFromString<NodeIdentity>(f.readText())
    }.getOrNull()

    fun loadNodeKey(dir: File): ByteArray? = readKey(File(identityDir(dir), nodeKeyName))

    /**
     * The pending key is reused for the same [pendingFor] value, else a fresh one is
     * minted and persisted atomically.
     */
    fun preparePendingKey(dir: File, pendingFor: String): ByteArray {
        val d = identityDir(dir)
        ensurePrivateDir(d)
        val forFile = File(d, pendingForName)
        val existing = readKey(File(d, pendingKeyName))
        // Trim drops the trailing newline written below.
        if (existing != null && forFile.isFile && forFile.readText().trim() == pendingFor) {
            return existing
        }
        val fresh = KeyGenerator.generateKey()
        // The key is written before pending.for, so a matching pending.for never points at a key
        // that was not persisted.
        writeAtomically(File(d, pendingKeyName), Base64.getEncoder().encodeToString(fresh) + "\n")
        writeAtomically(forFile, pendingFor + "\n")
        return fresh
    }

    /**
     * Promote the confirmed pending key over `node.key` and atomically write `node.json`,
     * then remove the pending files.
     */
    fun saveIdentity(dir: File, identity: NodeIdentity) {
        // Requires pending.key to exist; without a prior preparePendingKey this move throws. The
        // key is promoted before node.json is written, and pending.for is removed last.
        val d = identityDir(dir)
        // Promote pending → node.key (atomic replace).
        Files.move(
            File(d, pendingKeyName).toPath(),
            File(d, nodeKeyName).toPath(),
            StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE,
        )
        writeAtomically(File(d, nodeJsonName), json.encodeToString(identity) + "\n")
        File(d, pendingForName).delete()
    }

    private val json = Json { ignoreUnknownKeys = true; prettyPrint = true }

    /**
     * Missing, non-base64 or non-32-byte content all yield null, so a corrupt key counts as
     * absent.
     */
    private fun readKey(file: File): ByteArray? = runCatching {
        if (!file.isFile) null
        else Base64.getDecoder().decode(file.readText().trim()).takeIf { it.size == 32 }
    }.getOrNull()

    private fun ensurePrivateDir(dir: File) {
        dir.mkdirs()
        // Permission failures, such as on non-POSIX filesystems, are ignored.
        runCatching {
            Files.setPosixFilePermissions(dir.toPath(), PosixFilePermissions.fromString("rwx------"))
        }
    }

    /** Write [text] to [file] atomically: a `600` temp file is written, then renamed over [file]. */
    private fun writeAtomically(file: File, text: String) {
        val tmp = File(file.parentFile, "." + file.name + ".tmp").toPath()
        // createFile fails if the path exists, so a temp file left by an interrupted write is
        // cleared first.
        Files.deleteIfExists(tmp)
        try {
            Files.createFile(
                tmp,
                PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString("rw-------")),
            )
        } catch (_: UnsupportedOperationException) {
            Files.createFile(tmp)   // non-POSIX FS — best effort
        }
        Files.writeString(tmp, text)
        // The temp file sits in the same directory, so the rename stays on one filesystem, which
        // ATOMIC_MOVE needs.
        Files.move(
            tmp, file.toPath(),
            StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE,
        )
    }
}
