package update

import java.net.InetAddress

/**
 * What this machine is, in the names ratel-node uses: [os] is "linux", "windows" or "macos" and
 * [arch] "x64" or "arm64", each null on anything else.
 */
data class HostFacts(val os: String?, val arch: String?, val hostname: String) {
    companion object {
        fun detect(): HostFacts {
            val osName = System.getProperty("os.name", "").lowercase()
            val os = when {
                osName.startsWith("linux") -> "linux"
                osName.startsWith("windows") -> "windows"
                osName.startsWith("mac") -> "macos"
                else -> null
            }
            val arch = when (System.getProperty("os.arch", "").lowercase()) {
                "amd64", "x86_64" -> "x64"
                "aarch64", "arm64" -> "arm64"
                else -> null
            }
            // The local name lookup can fail on a machine whose own name doesn't resolve.
            val hostname = runCatching { InetAddress.getLocalHost().hostName }.getOrNull()
                ?: System.getenv("HOSTNAME") ?: System.getenv("COMPUTERNAME") ?: "unknown"
            return HostFacts(os, arch, hostname)
        }
    }
}
