package update

import java.io.ByteArrayInputStream
import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.jar.JarInputStream
import kotlin.system.exitProcess
import org.slf4j.LoggerFactory

/**
 * Puts a downloaded ratel-node jar in place of the installed one at [installPath], and records its
 * version in [versionMarkerPath]. With [keepBackup] the jar it replaces stays beside it, with
 * `.previous` added to its name.
 */
class ReleaseInstaller(
    private val installPath: String,
    private val versionMarkerPath: String,
    private val fullClassName: String,
    private val keepBackup: Boolean,
) {
    private val log = LoggerFactory.getLogger(ReleaseInstaller::class.java)

    /** Throws IllegalArgumentException unless [bytes] are a jar holding [fullClassName]'s class. */
    fun checkJar(bytes: ByteArray) {
        val wanted = fullClassName.replace('.', '/') + ".class"
        val found = runCatching {
            JarInputStream(ByteArrayInputStream(bytes)).use { jar ->
                generateSequence { jar.nextJarEntry }.any { it.name == wanted }
            }
        }.getOrDefault(false)
        require(found) { "not a jar holding $fullClassName" }
    }

    /** Installs [bytes] as [version]; false when it can't write them. */
    fun tryInstall(bytes: ByteArray, version: String): Boolean = runCatching { write(bytes, version) }
        .onFailure { log.warn("Couldn't install ratel-node {}: {}", version, it.message) }
        .isSuccess

    /** Installs [bytes] as [version], then ends this process so the launcher starts the new jar. */
    fun install(bytes: ByteArray, version: String) {
        write(bytes, version)
        log.info("Installed ratel-node {}; restarting", version)
        exitProcess(0)
    }

    private fun write(bytes: ByteArray, version: String) {
        val installed = File(installPath)
        if (keepBackup && installed.isFile) {
            Files.copy(installed.toPath(), File("$installPath.previous").toPath(), StandardCopyOption.REPLACE_EXISTING)
        }
        FileUtils.writeAtomically(installed) { it.write(bytes) }
        FileUtils.writeAtomically(File(versionMarkerPath)) { it.write("$version\n".toByteArray()) }
    }
}
