/*
 * Builds the HTTP/1.1 clients used to reach the Burrow, along with the TLS pieces they need.
 * newClient chooses trust by mode and, for any mode but "system", initialises a fresh TLS context.
 * withAlpnProtocols then puts that context behind a DelegatingContextSpi inside a
 * WrappedSSLContext, so every engine the client's TLS layer creates is an AlpnSSLEngine offering
 * "ratel-machine/1". The pinned mode installs PinnedTrustManager, which compares the server's
 * first certificate with the pin by fingerprint.
 */
package update

import java.net.http.HttpClient
import java.security.SecureRandom
import java.time.Duration
import java.util.function.BiFunction
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLEngine
import javax.net.ssl.SSLEngineResult
import javax.net.ssl.SSLParameters
import javax.net.ssl.SSLSession
import javax.net.ssl.X509ExtendedTrustManager
import java.nio.ByteBuffer

// HTTP clients for talking to the Burrow.
object TlsClients {

    // Builds an HTTP/1.1 client. "pinned" trusts only the pinned key; "system" and any other mode check
    // certificates against the JDK's default trust.
    fun newClient(mode: String, pin: String?): HttpClient {
        // HTTP/1.1 and the connectTimeout are set for every mode, before the trust choice below.
        val builder = HttpClient.newBuilder()
            .version(HttpClient.Version.HTTP_1_1)
            .connectTimeout(connectTimeout)
        return when (mode) {
            // This branch builds without its own SSL context, so the "ratel-machine/1" ALPN offer
            // made in the other branch is not applied.
            TrustFlags.SYSTEM -> builder.build()
            else -> {
                // No trust managers of its own means the JDK's default ones.
                val trust = if (mode == TrustFlags.PINNED) arrayOf(PinnedTrustManager(pin ?: "")) else null
                val context = SSLContext.getInstance("TLS")
                // Initialisation has to happen here, on the plain context, because the wrapper
                // built on the next line rejects init.
                context.init(null, trust, SecureRandom())
                builder.sslContext(withAlpnProtocols(context, arrayOf("ratel-machine/1")))
                    .build()
            }
        }
    }

    // Wraps `context` so that every engine it creates offers `protocols` as its ALPN protocols.
    fun withAlpnProtocols(context: SSLContext, protocols: Array<String>): SSLContext =
        WrappedSSLContext(DelegatingContextSpi(context, protocols), context.provider, context.protocol)

    // An SSLEngine that delegates everything to `delegate` but offers its own ALPN protocols.
    internal class AlpnSSLEngine(private val delegate: SSLEngine,
                                 private val protocols: Array<String>) : SSLEngine(delegate.peerHost, delegate.peerPort) {

        // Setting the protocols on the delegate at construction means an engine that is never
        // handed parameters still offers them.
        init {
            val parameters = delegate.getSSLParameters()
            parameters.setApplicationProtocols(protocols)
            delegate.setSSLParameters(parameters)
        }

        // Overwrites the application protocols on the caller's own params object before forwarding
        // it, so a later call cannot replace the offered list, while other fields such as cipher
        // suites still take effect.
        override fun setSSLParameters(params: SSLParameters) {
            params.applicationProtocols = protocols
            delegate.setSSLParameters(params)
        }

        // Reads from the delegate, so the result already includes `protocols` after the init
        // block.
        override fun getSSLParameters(): SSLParameters = delegate.getSSLParameters()

        // This and every member below forward unchanged, so handshake state and results all live
        // in the delegate.
        override fun wrap(srcs: Array<ByteBuffer>, offset: Int, length: Int, dst: ByteBuffer): SSLEngineResult =
            delegate.wrap(srcs, offset, length, dst)

        override fun unwrap(src: ByteBuffer, dsts: Array<ByteBuffer>, offset: Int, length: Int): SSLEngineResult =
            delegate.unwrap(src, dsts, offset, length)

        override fun getDelegatedTask(): Runnable? = delegate.getDelegatedTask()

        override fun closeInbound() = delegate.closeInbound()

        override fun isInboundDone(): Boolean = delegate.isInboundDone()

        override fun closeOutbound() = delegate.closeOutbound()

        override fun isOutboundDone(): Boolean = delegate.isOutboundDone()

        override fun getSupportedCipherSuites(): Array<String> = delegate.getSupportedCipherSuites()

        override fun getEnabledCipherSuites(): Array<String> = delegate.getEnabledCipherSuites()

        override fun setEnabledCipherSuites(suites: Array<String>) = delegate.setEnabledCipherSuites(suites)

        override fun getSupportedProtocols(): Array<String> = delegate.getSupportedProtocols()

        override fun getEnabledProtocols(): Array<String> = delegate.getEnabledProtocols()

        override fun setEnabledProtocols(protocols: Array<String>) = delegate.setEnabledProtocols(protocols)

        override fun getSession(): SSLSession = delegate.getSession()

        override fun getHandshakeSession(): SSLSession? = delegate.getHandshakeSession()

        override fun beginHandshake() = delegate.beginHandshake()

        override fun getHandshakeStatus(): SSLEngineResult.HandshakeStatus = delegate.getHandshakeStatus()

        override fun setUseClientMode(mode: Boolean) = delegate.setUseClientMode(mode)

        override fun getUseClientMode(): Boolean = delegate.getUseClientMode()

        override fun setNeedClientAuth(need: Boolean) = delegate.setNeedClientAuth(need)

        override fun getNeedClientAuth(): Boolean = delegate.getNeedClientAuth()

        override fun setWantClientAuth(want: Boolean) = delegate.setWantClientAuth(want)

        override fun getWantClientAuth(): Boolean = delegate.getWantClientAuth()

        override fun setEnableSessionCreation(flag: Boolean) = delegate.setEnableSessionCreation(flag)

        override fun getEnableSessionCreation(): Boolean = delegate.getEnableSessionCreation()

        // The agreed protocol is read from the delegate that ran the handshake.
        override fun getApplicationProtocol(): String? = delegate.getApplicationProtocol()

        override fun getHandshakeApplicationProtocol(): String? = delegate.getHandshakeApplicationProtocol()

        // A selector is used only when the engine acts as a server, and it is handed to the
        // delegate unchanged.
        override fun setHandshakeApplicationProtocolSelector(selector: BiFunction<SSLEngine?, MutableList<String?>?, String?>?) =
            delegate.setHandshakeApplicationProtocolSelector(selector)

        override fun getHandshakeApplicationProtocolSelector(): BiFunction<SSLEngine?, MutableList<String?>?, String?>? =
            delegate.getHandshakeApplicationProtocolSelector()
    }

    // Trusts only a server whose first certificate matches the pinned key.
    private class PinnedTrustManager(private val pinnedKey: String) : X509ExtendedTrustManager() {
        /**
         * Only the first certificate in the chain is compared, by fingerprint through PinnedHttps,
         * and the rest of the chain is not looked at.
         */
        override fun checkServerTrusted(chain: Array<out java.security.cert.X509Certificate>?, authType: String?) {
            // A null or empty chain fails with a CertificateException rather than passing.
            val presented = chain?.firstOrNull()
                ?: throw java.security.cert.CertificateException("The Burrow presented no certificate")
            // PinnedHttps.fingerprintsMatch decides what counts as equal, and throwing is what
            // rejects the server and ends the handshake.
            if (!PinnedHttps.fingerprintsMatch(PinnedHttps.fingerprint(presented), pinnedKey))
                throw java.security.cert.CertificateException(
                    "The Burrow's key doesn't match the one in this node's invitation")
        }
        /**
         * The socket and engine variants route to the same check, so pinning holds whichever
         * overload the handshake calls.
         */
        override fun checkServerTrusted(chain: Array<out java.security.cert.X509Certificate>?, authType: String?, socket: java.net.Socket?) = checkServerTrusted(chain, authType)
        override fun checkServerTrusted(chain: Array<out java.security.cert.X509Certificate>?, authType: String?, engine: javax.net.ssl.SSLEngine?) = checkServerTrusted(chain, authType)
        override fun checkClientTrusted(chain: Array<out java.security.cert.X509Certificate>?, authType: String?) {}
        override fun checkClientTrusted(chain: Array<out java.security.cert.X509Certificate>?, authType: String?, socket: java.net.Socket?) {}
        override fun checkClientTrusted(chain: Array<out java.security.cert.X509Certificate>?, authType: String?, engine: javax.net.ssl.SSLEngine?) {}
        override fun getAcceptedIssuers(): Array<java.security.cert.X509Certificate> = emptyArray()
    }

    // Accepts every certificate.
    private object TrustAllManager : X509ExtendedTrustManager() {
        override fun checkServerTrusted(chain: Array<out java.security.cert.X509Certificate>?, authType: String?) {}
        override fun checkServerTrusted(chain: Array<out java.security.cert.X509Certificate>?, authType: String?, socket: java.net.Socket?) {}
        override fun checkServerTrusted(chain: Array<out java.security.cert.X509Certificate>?, authType: String?, engine: javax.net.ssl.SSLEngine?) {}
        override fun checkClientTrusted(chain: Array<out java.security.cert.X509Certificate>?, authType: String?) {}
        override fun checkClientTrusted(chain: Array<out java.security.cert.X509Certificate>?, authType: String?, socket: java.net.Socket?) {}
        override fun checkClientTrusted(chain: Array<out java.security.cert.X509Certificate>?, authType: String?, engine: javax.net.ssl.SSLEngine?) {}
        override fun getAcceptedIssuers(): Array<java.security.cert.X509Certificate> = emptyArray()
    }

    // How long establishing a connection may take.
    val connectTimeout: Duration = Duration.ofSeconds(15)
}
