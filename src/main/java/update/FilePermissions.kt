package update

import java.io.BufferedReader
import java.io.File
import java.io.IOException
import java.io.InputStreamReader
import java.nio.file.Files
import java.nio.file.attribute.PosixFilePermissions
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit

object FilePermissions {

    // Well-known SIDs for icacls's `*SID` notation: SYSTEM (S-1-5-18) and the local Administrators
    // group (S-1-5-32-544).
    private const val SYSTEM_SID = "*S-1-5-18"
    private const val ADMINS_SID = "*S-1-5-32-544"

    /**
     * Restricts [file] -- owner-only on POSIX, SYSTEM + Administrators on Windows. Returns a
     * human-readable reason on failure, or null on success.
     */
    fun restrictToOwner(file: File): String? {
        // Restriction can only be applied to an existing path, so make sure it is there first.
        file.mkdirs()
        // Any OS name not starting with "Windows" takes the POSIX route.
        val os = System.getProperty("os.name") ?: ""
        return if (os.startsWith("Windows")) restrictWithIcacls(file) else restrictPosix(file)
    }

    private fun restrictPosix(file: File): String? {
        return try {
            // rwx------ is 0700: the owner may read, write and enter, while group and others get
            // nothing.
            Files.setPosixFilePermissions(file.toPath(), PosixFilePermissions.fromString("rwx------"))
            null
        } catch (e: UnsupportedOperationException) {
            // The filesystem has no POSIX permission bits.
            "The filesystem ${file.absolutePath} is on can't keep a key private. Move ratel-node to a local folder, such as /opt."
        } catch (e: IOException) {
            "Couldn't make ${file.absolutePath} private: ${e.message}"
        }
    }

    private fun restrictWithIcacls(file: File): String? {
        // /inheritance:r drops inherited entries, and /grant:r replaces any earlier grants to
        // these SIDs. (OI)(CI) passes full control down to files and subfolders, and /Q suppresses
        // the per-file success lines.
        val command = listOf(
            "icacls",
            file.absolutePath,
            "/inheritance:r",
            "/grant:r",
            "$SYSTEM_SID:(OI)(CI)F",
            "$ADMINS_SID:(OI)(CI)F",
            "/Q",
        )
        return try {
            // Merging stderr puts icacls's error text in the message. Reading the output alongside
            // the wait keeps icacls from stalling on a full pipe and lets the timeout run.
            val process = ProcessBuilder(command).redirectErrorStream(true).start()
            val message = CompletableFuture.supplyAsync { process.inputStream.bufferedReader().readText().trim() }
            // A hung icacls is given a minute and then force-stopped.
            if (!process.waitFor(60, TimeUnit.SECONDS)) {
                process.destroyForcibly()
                "icacls didn't finish restricting ${file.absolutePath}."
            } else if (process.exitValue() == 0) {
                null
            } else {
                "Couldn't make ${file.absolutePath} private to SYSTEM and Administrators: ${message.join()}"
            }
        } catch (e: IOException) {
            "Couldn't run icacls to make ${file.absolutePath} private: ${e.message}"
        }
    }
}
