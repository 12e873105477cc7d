package update

import java.io.File
import java.io.OutputStream
import java.nio.file.Files
import java.nio.file.StandardCopyOption

/** File writing shared by the node's small state files. */
object FileUtils {
    /**
     * Writes [file] through [write] into a temporary file beside it, then moves that over [file]
     * in one step, so a reader never sees half a file.
     */
    fun writeAtomically(file: File, write: (OutputStream) -> Unit) {
        val folder = file.absoluteFile.parentFile
        folder.mkdirs()
        // The same folder keeps the move on one filesystem, which ATOMIC_MOVE needs.
        val temporary = File.createTempFile(".${file.name}.", ".tmp", folder)
        try {
            temporary.outputStream().use(write)
            Files.move(temporary.toPath(), file.toPath(), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING)
        } finally {
            // Gone after a successful move; only a failed write leaves it to clean up.
            temporary.delete()
        }
    }
}
