/*
 * Presents an already initialised SSLContext as a new one whose engines offer a fixed ALPN list.
 * Each engine the delegate creates, with or without a peer host and port, is wrapped in
 * TlsClients.AlpnSSLEngine. Socket factories, session contexts and parameters pass through
 * unchanged.
 */
package update

import java.security.SecureRandom
import javax.net.ssl.KeyManager
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLContextSpi
import javax.net.ssl.SSLEngine
import javax.net.ssl.SSLParameters
import javax.net.ssl.SSLServerSocketFactory
import javax.net.ssl.SSLSessionContext
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.TrustManager

// Passes everything through to an already initialised context, but wraps every engine it creates
// in an AlpnSSLEngine offering `protocols`.
internal class DelegatingContextSpi(private val context: SSLContext,
                                    private val protocols: Array<String>) : SSLContextSpi() {
    /**
     * SSLContext.init on the wrapping context lands here and always throws, so the delegate must
     * be initialised before it is wrapped, as newClient does.
     */
    override fun engineInit(km: Array<out KeyManager>?, tm: Array<out TrustManager>?, sr: SecureRandom?) = refuseReinit()

    /**
     * Sockets made by these factories come straight from the delegate, so only engines carry the
     * ALPN list.
     */
    override fun engineGetSocketFactory(): SSLSocketFactory = context.getSocketFactory()

    override fun engineGetServerSocketFactory(): SSLServerSocketFactory = context.getServerSocketFactory()

    override fun engineCreateSSLEngine(): SSLEngine = TlsClients.AlpnSSLEngine(context.createSSLEngine(), protocols)

    override fun engineCreateSSLEngine(host: String?, port: Int): SSLEngine =
        TlsClients.AlpnSSLEngine(context.createSSLEngine(host, port), protocols)

    override fun engineGetServerSessionContext(): SSLSessionContext = context.getServerSessionContext()

    override fun engineGetClientSessionContext(): SSLSessionContext = context.getClientSessionContext()

    override fun engineGetDefaultSSLParameters(): SSLParameters = context.getDefaultSSLParameters()

    override fun engineGetSupportedSSLParameters(): SSLParameters = context.getSupportedSSLParameters()

    private fun refuseReinit(): Nothing = throw UnsupportedOperationException("initialized already")
}
