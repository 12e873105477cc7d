package update

import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.Base64
import java.util.jar.JarOutputStream
import java.util.zip.ZipEntry

/** Serves one release on the update service's two paths, for the update tests. */
class ReleaseServer : AutoCloseable {
    /** The release `latest` answers with; null answers that none is published. */
    var release: LatestRelease? = null
    var jar: ByteArray = ByteArray(0)
    /** Answers that there is no build for the asking platform. */
    var unsupported = false
    var lookups = 0

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        createContext("/v1/releases/ratel-node/") { exchange ->
            val path = exchange.requestURI.path
            val (status, body) = when {
                unsupported -> 422 to ByteArray(0)
                path.endsWith("/latest") -> {
                    lookups++
                    release?.let { 200 to NodeCodec.json.encodeToString(LatestRelease.serializer(), it).toByteArray() }
                        ?: (404 to ByteArray(0))
                }
                path.endsWith("/${release?.version}/download") -> 200 to jar
                else -> 404 to ByteArray(0)
            }
            exchange.sendResponseHeaders(status, if (body.isEmpty()) -1 else body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        start()
    }

    val url: String get() = "http://127.0.0.1:${server.address.port}"

    /** Publishes [jar] as [version], signed with [key] over what [SigningPayload] names. */
    fun publish(jar: ByteArray, version: String, key: ByteArray, service: String = "ratel-node",
                checksum: String = Sha256Hasher.sha256Base64(jar)) {
        this.jar = jar
        val signature = KeyGenerator.sign(key, SigningPayload.encode(service, version, checksum, jar.size.toLong()))
        release = LatestRelease(service, version, checksum, jar.size.toLong(), Base64.getEncoder().encodeToString(signature))
    }

    override fun close() = server.stop(0)

    companion object {
        /** A jar holding the node's start class, as a ratel-node release does. */
        fun nodeJar(marker: String = "new"): ByteArray {
            val bytes = ByteArrayOutputStream()
            JarOutputStream(bytes).use {
                it.putNextEntry(ZipEntry("com/ratel/node/ApplicationKt.class"))
                it.write(marker.toByteArray())
            }
            return bytes.toByteArray()
        }

        /** The private half of the release key the stand-in update service signs with. */
        fun standInReleaseKey(): ByteArray {
            val pem = File("stubs/update-service/release-key.pem").readLines().filterNot { it.startsWith("-----") }
            return Base64.getDecoder().decode(pem.joinToString("")).takeLast(32).toByteArray()
        }

        fun installer(dataDir: File) = ReleaseInstaller(
            File(dataDir, "ratel-node-all.jar").path, File(dataDir, "current-version").path, NodeConfig.mainClass, keepBackup = true)
    }
}
