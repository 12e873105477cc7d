package update

/** The platforms ratel-node ships for, by the [value] the update service and the Burrow use. */
enum class Platform(val value: String) {
    LINUX_X64("linux-x64"),
    LINUX_ARM64("linux-arm64"),
    WINDOWS_X64("windows-x64"),
    WINDOWS_ARM64("windows-arm64"),
    MACOS_X64("macos-x64"),
    MACOS_ARM64("macos-arm64"),

    /** A release that runs on every platform. */
    ANY("any");

    companion object {
        /** This machine's status, or null when it is none of the platforms ratel-node ships for. */
        fun status(): NodeStatus? {
            val host = HostFacts.detect()
            val platform = entries.firstOrNull { it.value == "${host.os}-${host.arch}" } ?: return null
            return NodeStatus(platform.value, host.hostname, VersionInfo.version ?: "dev")
        }
    }
}
