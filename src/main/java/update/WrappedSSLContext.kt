package update

import java.security.Provider
import javax.net.ssl.SSLContext

// An SSLContext backed by a DelegatingContextSpi.
internal class WrappedSSLContext(spi: DelegatingContextSpi, provider: Provider?, protocol: String?) : SSLContext(spi, provider, protocol)
