package app.purchase

import android.annotation.SuppressLint
import android.os.Build
import android.security.NetworkSecurityPolicy
import javax.net.ssl.SSLSocket
import javax.net.ssl.X509TrustManager

/**
 * TlsPlatform for Android 10 and newer.
 */
class PlatformTlsProvider : TlsPlatform() {

  /**
   * Order matters: the first adapter that matches a socket handles it. Unsupported adapters are
   * dropped once, at construction.
   */
  private val providers = listOf(
    NativeSocketAdapter.createIfSupported(),
    ReflectiveSocketAdapter(PlatformProviderFactory.defaultFactory()),
    ReflectiveSocketAdapter(DeferredProviderFactory.defaultFactory()),
    ReflectiveSocketAdapter(SocketAdapterFactory.defaultFactory())
  ).filter { it.isSupported() }

  /**
   * Uses the base cleaner when the platform one is unavailable.
   */
  override fun buildCertificateChainCleaner(manager: X509TrustManager): CertificateChainCleaner =
          PlatformChainCleaner.createIfSupported(manager) ?: super.buildCertificateChainCleaner(manager)

  override fun getSelectedProtocol(socket: SSLSocket): String? =
    providers.firstOrNull { it.matchesSocket(socket) }?.getSelectedProtocol(socket)

  override fun configureTlsExtensions(socket: SSLSocket, hostname: String?, protocols: List<Protocol>) {
    providers.firstOrNull { it.matchesSocket(socket) }
            ?.configureTlsExtensions(socket, hostname, protocols)
  }

  /**
   * createIfSupported builds this class only on API 29 and up, so the newer policy call is
   * reachable.
   */
  @SuppressLint("NewApi")
  override fun isCleartextTrafficPermitted(hostname: String): Boolean =
          NetworkSecurityPolicy.getInstance().isCleartextTrafficPermitted(hostname)

  companion object {
    private val supported = TlsPlatform.isAndroid() &&
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q

    fun isSupported(): Boolean = supported

    fun createIfSupported(): TlsPlatform? = if (isSupported()) PlatformTlsProvider() else null
  }
}
