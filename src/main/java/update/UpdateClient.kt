package update

import java.net.URI
import java.net.URLEncoder
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration

/**
 * Asks the update service at [baseUrl] about releases of [service] for this machine's platform,
 * over two paths:
 *  - `GET /v1/releases/{service}/latest?platform=P`: 200 with the [LatestRelease] as JSON, 404
 *    when none is published, 422 when the service has no build for the platform;
 *  - `GET /v1/releases/{service}/{version}/download?platform=P`: the release's jar.
 */
class UpdateClient(
    private val baseUrl: String,
    private val service: String,
) {
    private val client: HttpClient = HttpClient.newBuilder()
        .connectTimeout(Duration.ofSeconds(10))
        .followRedirects(HttpClient.Redirect.NORMAL)
        .build()

    /** A machine of no platform ratel-node ships for asks under a name no build has. */
    private val platform: String by lazy { Platform.status()?.platform ?: "unknown" }

    fun fetchLatest(): LookupResult {
        val response = runCatching {
            client.send(request("latest", Duration.ofSeconds(30)), HttpResponse.BodyHandlers.ofString())
        }.getOrNull() ?: return LookupResult.Unreachable
        return when (response.statusCode()) {
            200 -> runCatching { NodeCodec.json.decodeFromString(LatestRelease.serializer(), response.body()) }
                .getOrNull()?.let { LookupResult.Found(it) } ?: LookupResult.Unreachable
            404 -> LookupResult.None
            422 -> LookupResult.UnsupportedPlatform
            else -> LookupResult.Unreachable
        }
    }

    /** The jar of [version], or null unless exactly [size] bytes of it came. */
    fun download(version: String, size: Long): ByteArray? {
        val response = runCatching {
            client.send(request("${encode(version)}/download", Duration.ofMinutes(5)), HttpResponse.BodyHandlers.ofByteArray())
        }.getOrNull() ?: return null
        return response.body().takeIf { response.statusCode() == 200 && it.size.toLong() == size }
    }

    private fun request(path: String, timeout: Duration): HttpRequest =
        HttpRequest.newBuilder(URI.create("${baseUrl.trimEnd('/')}/v1/releases/${encode(service)}/$path?platform=${encode(platform)}"))
            .timeout(timeout)
            .GET()
            .build()

    private fun encode(part: String): String = URLEncoder.encode(part, Charsets.UTF_8)
}
