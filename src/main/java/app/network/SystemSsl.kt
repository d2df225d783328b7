/*
 * Supplies TLS pieces backed by the platform's default trust store and OkHttp's hostname verifier,
 * which NetworkFactory combines on both of its clients. createTrustManagers passes a null
 * KeyStore, which makes the factory use the system's installed CA certificates.
 */
package app.network

import okhttp3.internal.tls.OkHostnameVerifier
import java.security.KeyStore
import java.security.SecureRandom
import java.security.cert.X509Certificate
import javax.net.ssl.HostnameVerifier
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSession
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.TrustManager
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager

/**
 * @Description 系统证书与主机名校验
 */
object SystemSsl {
    /**
     * 创建校验系统证书的 SSLSocketFactory
     */
    fun createSslSocketFactory(): SSLSocketFactory {
        // Each call initializes a new context with freshly created default trust managers, and any
        // failure is rethrown unchecked as a RuntimeException.
        try {
            val sslContext = SSLContext.getInstance("SSL")
            sslContext.init(null, createTrustManagers(), SecureRandom())
            return sslContext.socketFactory
        } catch (e: Exception) {
            throw RuntimeException(e)
        }
    }
    /**
     * 创建系统默认的 TrustManager
     */
    fun createTrustManagers(): Array<TrustManager> {
        //创建trustManager
        return TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(null as KeyStore?) }.trustManagers
    }
    /**
     * 创建校验主机名的 HostnameVerifier
     */
    fun createHostnameVerifier(): HostnameVerifier {
        // OkHostnameVerifier checks the requested host name against the names in the server
        // certificate.
        return OkHostnameVerifier
    }
    private class TrustAllCertificates : X509TrustManager {
        override fun checkClientTrusted(
            chain: Array<X509Certificate>,
            authType: String
        ) {
        }

        override fun checkServerTrusted(
            chain: Array<X509Certificate>,
            authType: String) {
        }

        override fun getAcceptedIssuers(): Array<X509Certificate> {
            return arrayOf()
        }
    }
    private class TrustAllHostnameVerifier : HostnameVerifier {
        override fun verify(hostname: String?, session: SSLSession?): Boolean {
            return true
        }
    }
}
