/*
 * Turns one or more certificate streams into a socket factory and a matching X509TrustManager for
 * OkHttp. fromCertificates hands the streams to createSslConfig. createSslConfig loads them into
 * an in-memory KeyStore through loadTrustManagers, picks an X509TrustManager and initializes a TLS
 * SSLContext with it. The returned SslSocketConfig bundles the factory and the manager, so
 * OkHttpClient.Builder.sslSocketFactory gets the same manager the context uses.
 */
package app.network

import android.annotation.SuppressLint
import java.io.InputStream
import java.security.KeyStore
import java.security.SecureRandom
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.TrustManager
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager

object TlsConfigurator {

    @SuppressLint("TrustAllX509TrustManager")
    private val trustAllManager: X509TrustManager = TrustAllX509Manager()

    /**
     * 工具方法：从 TrustManager[] 中找到第一个 X509TrustManager
     */
    fun findX509TrustManager(trustManagers: Array<TrustManager>?): X509TrustManager? {
        trustManagers ?: return null
        return trustManagers.filterIsInstance<X509TrustManager>().firstOrNull()
    }

    /**
     * 将证书转成 OkHttpClient 可用的 SSLSocketFactory 与 X509TrustManager
     */
    fun fromCertificates(vararg certificateStreams: InputStream): SslSocketConfig {
        return createSslConfig(null, *certificateStreams)
    }

    /**
     * 使用 TrustManager 与证书构建 SSLContext
     */
    fun createSslConfig(
        trustManager: X509TrustManager?,
        vararg certificates: InputStream
    ): SslSocketConfig {
        // An explicit trustManager takes precedence. Otherwise the first X509 manager built from
        // the certificates is used, and with no certificates the system default is used.
        val sslContext = SSLContext.getInstance("TLS")
        // 加载证书并构建 X509TrustManager
        val trustManagers = loadTrustManagers(certificates)
        // 未指定 TrustManager 时：有证书则取证书的 X509TrustManager，无证书则使用系统默认的 X509TrustManager
        val manager = trustManager ?: findX509TrustManager(trustManagers ?: SystemSsl.createTrustManagers())
        // 初始化 SSLContext
        sslContext.init(null, arrayOf(manager), SecureRandom())
        // Throws NullPointerException when no X509TrustManager was found.
        return SslSocketConfig(sslContext.socketFactory, manager!!)
    }
    /**
     * 加载证书
     */
    fun loadTrustManagers(certificates: Array<out InputStream>): Array<TrustManager>? {
        //若证书数组为空直接返回
        if (certificates.isEmpty()) return null
        // 创建 X509 证书工厂
        val certificateFactory = CertificateFactory.getInstance("X.509")
        // 创建 KeyStore 并加载证书
        val keyStore = KeyStore.getInstance(KeyStore.getDefaultType()).apply { load(null) }
        // 遍历所有证书并添加到 KeyStore
        certificates.forEachIndexed { i, inputStream ->
            val certificate = certificateFactory.generateCertificate(inputStream)
            // Each entry is stored under its index as alias, so two streams become "0" and "1" and
            // every certificate gets a distinct entry.
            keyStore.setCertificateEntry(i.toString(), certificate)
            // Each stream is read to a certificate and closed here, so callers cannot reuse it
            // after fromCertificates.
            inputStream.close()
        }
        // 使用默认算法创建 TrustManagerFactory
        val manager = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
        // 使用 KeyStore 初始化 TrustManagerFactory
        manager.init(keyStore)
        // With a KeyStore holding only these entries, the resulting managers accept only chains
        // that lead to one of these certificates.
        return manager.trustManagers
    }

    /**
     * 证书配置
     */
    class SslSocketConfig(val sslSocketFactory: SSLSocketFactory, val x509TrustManager: X509TrustManager)

    class TrustAllX509Manager : X509TrustManager {

        override fun checkClientTrusted(chain: Array<X509Certificate>, authType: String) {
        }

        override fun checkServerTrusted(chain: Array<X509Certificate>, authType: String) {
        }

        override fun getAcceptedIssuers(): Array<X509Certificate> {
            return arrayOf()
        }
    }
}
