package update

import java.net.HttpURLConnection
import java.net.Socket
import java.net.URL
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.cert.Certificate
import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import javax.net.ssl.HostnameVerifier
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLEngine
import javax.net.ssl.X509ExtendedTrustManager

/**
 * Opens HTTP(S) calls to a Burrow in one of [TlsClients]' connection modes: "pinned" trusts only a
 * certificate whose key matches the pin, "system" and any other mode what the JDK trusts.
 */
object PinnedHttps {

    /** An opened [connection]; [pinner] is set only for pinned HTTPS. */
    class Call(val connection: HttpURLConnection, val pinner: Pinner?)

    /** Trusts only a certificate whose key matches [pin], and keeps what the server presented. */
    class Pinner(private val pin: String) : X509ExtendedTrustManager() {
        /** The fingerprint of the key the server presented during the handshake, if it got that far. */
        @Volatile var seenFingerprint: String? = null
            private set

        override fun checkServerTrusted(chain: Array<out X509Certificate>?, authType: String?) {
            val presented = chain?.firstOrNull() ?: throw CertificateException("The Burrow presented no certificate")
            val seen = fingerprint(presented)
            seenFingerprint = seen
            if (!fingerprintsMatch(seen, pin)) throw CertificateException("The Burrow's key doesn't match the pin")
        }
        override fun checkServerTrusted(chain: Array<out X509Certificate>?, authType: String?, socket: Socket?) = checkServerTrusted(chain, authType)
        override fun checkServerTrusted(chain: Array<out X509Certificate>?, authType: String?, engine: SSLEngine?) = checkServerTrusted(chain, authType)
        override fun checkClientTrusted(chain: Array<out X509Certificate>?, authType: String?) {}
        override fun checkClientTrusted(chain: Array<out X509Certificate>?, authType: String?, socket: Socket?) {}
        override fun checkClientTrusted(chain: Array<out X509Certificate>?, authType: String?, engine: SSLEngine?) {}
        override fun getAcceptedIssuers(): Array<X509Certificate> = emptyArray()
    }

    fun open(url: URL, mode: String, pin: String?, timeoutMillis: Int): Call {
        val connection = url.openConnection() as HttpURLConnection
        connection.connectTimeout = timeoutMillis
        connection.readTimeout = timeoutMillis
        if (connection !is HttpsURLConnection || mode != TrustFlags.PINNED) return Call(connection, null)
        val pinner = Pinner(pin ?: "")
        val context = SSLContext.getInstance("TLS")
        context.init(null, arrayOf(pinner), SecureRandom())
        connection.sslSocketFactory = context.socketFactory
        // The key is what pinned mode trusts, not the name on the certificate.
        connection.hostnameVerifier = HostnameVerifier { _, _ -> true }
        return Call(connection, pinner)
    }

    /** The SHA-256 of [certificate]'s public key, in lowercase hex. */
    fun fingerprint(certificate: Certificate): String =
        MessageDigest.getInstance("SHA-256").digest(certificate.publicKey.encoded).joinToString("") { "%02x".format(it) }

    /** Whether two fingerprints are the same, whatever their case and colons. */
    fun fingerprintsMatch(a: String, b: String): Boolean = normalize(a) == normalize(b)

    private fun normalize(fingerprint: String): String = fingerprint.replace(":", "").trim().lowercase()
}
