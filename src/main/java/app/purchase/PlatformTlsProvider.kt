/*
 * Supplies OkHttp's TLS behaviour on Android 10 and newer by handing each socket to the first
 * adapter in a fixed priority list that matches it. The list is built per instance and filtered to
 * supported adapters; the companion checks platform and API level before creating an instance.
 */
package app.purchase

import android.annotation.SuppressLint
import android.os.Build
import android.security.NetworkSecurityPolicy
import javax.net.ssl.SSLSocket
import javax.net.ssl.X509TrustManager
import okhttp3.Protocol
import okhttp3.internal.platform.Platform
import okhttp3.internal.platform.android.Android10SocketAdapter
import okhttp3.internal.platform.android.AndroidSocketAdapter
import okhttp3.internal.platform.android.BouncyCastleSocketAdapter
import okhttp3.internal.platform.android.ConscryptSocketAdapter
import okhttp3.internal.platform.android.DeferredSocketAdapter
import okhttp3.internal.tls.CertificateChainCleaner

/**
 * OkHttp's Platform for Android 10 and newer.
 */
class PlatformTlsProvider : Platform() {

  /**
   * Order sets priority: the built-in Android 10 adapter first, then the deferred provider
   * adapters; buildIfSupported may return null, which listOfNotNull drops.
   */
  private val providers = listOfNotNull(
    Android10SocketAdapter.buildIfSupported(),
    DeferredSocketAdapter(AndroidSocketAdapter.playProviderFactory),
    DeferredSocketAdapter(ConscryptSocketAdapter.factory),
    DeferredSocketAdapter(BouncyCastleSocketAdapter.factory)
  ).filter { it.isSupported() }

  /**
   * The platform cleaner is internal to OkHttp, so the base cleaner is used.
   */
  override fun buildCertificateChainCleaner(trustManager: X509TrustManager): CertificateChainCleaner =
          super.buildCertificateChainCleaner(trustManager)

  /**
   * Returns null when no adapter matches the socket.
   */
  override fun getSelectedProtocol(sslSocket: SSLSocket): String? =
    providers.firstOrNull { it.matchesSocket(sslSocket) }?.getSelectedProtocol(sslSocket)

  override fun configureTlsExtensions(sslSocket: SSLSocket, hostname: String?, protocols: List<Protocol>) {
    providers.firstOrNull { it.matchesSocket(sslSocket) }
            ?.configureTlsExtensions(sslSocket, hostname, protocols)
  }

  /**
   * NewApi is suppressed; createIfSupported gates construction on API level Q or above.
   */
  @SuppressLint("NewApi")
  override fun isCleartextTrafficPermitted(hostname: String): Boolean =
          NetworkSecurityPolicy.getInstance().isCleartextTrafficPermitted(hostname)

  companion object {
    // Evaluated once when the companion is initialised.
    private val supported = Platform.isAndroid &&
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q

    fun isSupported(): Boolean = supported

    fun createIfSupported(): Platform? = if (isSupported()) PlatformTlsProvider() else null
  }
}
