package update

import java.io.File

/**
 * Settings that differ between a production node and a local development node, read once at startup by
 * [fromEnvironment].
 */
data class NodeConfig(
    val environment: String,
    val updateServiceUrl: String,
    val dataDir: File,
    val jarPath: File,

    /** True only when the node runs under its launcher, which enables the stop-request watch. */
    val supervised: Boolean
) {

    companion object {
        const val appName = "ratel-node"
        const val mainClass = "com.ratel.node.ApplicationKt"

        private const val productionEnvironment = "production"
        private const val productionUpdateServiceUrl = "https://updates.example"
        private const val localUpdateServiceUrl = "http://127.0.0.1:12002"
        private const val defaultDataDir = "data"
        /**
         * Relative, like the default data directory, so both resolve against the working
         * directory.
         */
        private const val defaultJarPath = "data/$appName-all.jar"

        private const val environmentVar = "RATEL_NODE_ENV"
        private const val dataDirVar = "RATEL_NODE_DATA_DIR"
        private const val jarPathVar = "RATEL_NODE_JAR_PATH"
        private const val supervisedVar = "RATEL_NODE_SUPERVISED"

        /**
         * Reads the environment name from the `RATEL_NODE_ENV` environment variable or system property,
         * defaulting to `production`, and the remaining settings from system properties.
         *
         * Any environment other than `production` uses the local update service.
         */
        fun fromEnvironment(): NodeConfig {
            // The environment variable wins over the system property. The other settings come only
            // from system properties.
            val environment = System.getenv(environmentVar)
                ?: System.getProperty(environmentVar)
                ?: productionEnvironment
            // Matches case-insensitively, so "Production" also counts. Any other value, including
            // a typo, points the node at the local update service.
            val updateServiceUrl = if (environment.equals(productionEnvironment, true)) {
                productionUpdateServiceUrl
            } else {
                localUpdateServiceUrl
            }
            return NodeConfig(
                environment = environment,
                updateServiceUrl = updateServiceUrl,
                dataDir = File(System.getProperty(dataDirVar) ?: defaultDataDir),
                jarPath = File(System.getProperty(jarPathVar) ?: defaultJarPath),
                supervised = System.getProperty(supervisedVar) == "true"
            )
        }
    }
}
