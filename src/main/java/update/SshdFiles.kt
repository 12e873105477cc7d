/*
 * Writes and removes files in sshd's configuration area, writing only when the content differs.
 * writeIfChanged stages the bytes in a synced temporary file beside the target. It copies the old
 * file's mode and, where permitted, its owner and group, then renames the temporary file over the
 * target in one step. It then asks restorecon to reset the SELinux label when SELinux is present.
 */
package update

import java.io.File
import java.io.FileOutputStream
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.nio.file.attribute.PosixFileAttributeView
import java.nio.file.attribute.PosixFilePermissions
import java.util.concurrent.TimeUnit

internal object SshdFiles {
    /** Writes [bytes] atomically. Returns whether the content changed. */
    fun writeIfChanged(file: File, bytes: ByteArray): Boolean {
        // Identical content is left alone, and false tells the caller nothing changed.
        if (file.isFile && file.readBytes().contentEquals(bytes)) return false

        val parent = file.absoluteFile.parentFile
        if (!parent.isDirectory) {
            parent.mkdirs()
            // Setting permissions throws on non-POSIX file systems; that failure is ignored and
            // the new directory keeps its default mode.
            runCatching {
                Files.setPosixFilePermissions(parent.toPath(), PosixFilePermissions.fromString("rwxr-xr-x"))
            }
        }

        // The temporary file sits in the target's directory so the atomic rename stays within one
        // file system.
        val temporary = File.createTempFile(".${file.name}.", ".ratel-node", parent)
        try {
            FileOutputStream(temporary).use {
                it.write(bytes)
                // Syncing before the rename puts the bytes on disk before the new name appears.
                it.fd.sync()
            }
            val temporaryPath = temporary.toPath()
            if (file.exists()) {
                val attributes = Files.getFileAttributeView(file.toPath(), PosixFileAttributeView::class.java)
                    .readAttributes()
                Files.setPosixFilePermissions(temporaryPath, attributes.permissions())
                val ownership = Files.getFileAttributeView(temporaryPath, PosixFileAttributeView::class.java)
                // Changing owner or group can fail without privileges; those failures are ignored
                // and the temporary file keeps its own owner.
                runCatching { ownership.setOwner(attributes.owner()) }
                runCatching { ownership.setGroup(attributes.group()) }
            } else {
                Files.setPosixFilePermissions(temporaryPath, PosixFilePermissions.fromString("rw-r--r--"))
            }
            Files.move(
                temporaryPath,
                file.toPath(),
                StandardCopyOption.ATOMIC_MOVE,
                StandardCopyOption.REPLACE_EXISTING,
            )
        } finally {
            // After a successful move the temporary path no longer exists, so this only cleans up
            // after a failure.
            temporary.delete()
        }
        restoreSelinuxContext(file)
        return true
    }

    /** Removes [file] if present. Returns whether something was removed. */
    fun deleteIfExists(file: File): Boolean = file.exists() && file.delete()

    private fun restoreSelinuxContext(file: File) {
        // restorecon runs only where the SELinux file system is mounted and one of the two paths
        // is executable.
        if (!File("/sys/fs/selinux/enforce").exists()) return
        val restore = listOf("/usr/sbin/restorecon", "/sbin/restorecon")
            .firstOrNull { File(it).canExecute() } ?: return
        runCatching {
            // Its output isn't used, so it goes nowhere and no pipe is left open; a restorecon that
            // outlasts its ten seconds is stopped.
            val process = ProcessBuilder(restore, file.absolutePath)
                .redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD)
                .start()
            // Closing its input means restorecon can't wait on stdin.
            process.outputStream.close()
            if (!process.waitFor(10, TimeUnit.SECONDS)) process.destroyForcibly()
        }
    }
}
