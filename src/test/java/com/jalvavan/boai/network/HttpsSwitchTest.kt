/*
 * Checks that with HTTPS_SWITCH stored as true in sp_config, the secure client accepts a server
 * showing the certificate from localhost.p12. It also checks that the same client rejects a
 * freshly generated self-signed certificate. assertReaches is shared with NetworkRulesTest for the
 * switch-off case.
 */
package com.jalvavan.boai.network

import android.content.Context
import android.provider.Settings
import app.network.NetworkFactory
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import java.net.InetAddress
import java.security.KeyPair
import java.security.KeyStore
import java.security.PrivateKey
import java.security.cert.X509Certificate
import javax.net.ssl.SSLException

/**
 * NetworkFactory reads the HTTPS switch once, when the app first uses it; this class runs in a
 * sandbox of its own (instrumentedPackages), so it is set up afresh with the switch on.
 */
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["app.network"])
class HttpsSwitchTest {

    companion object {
        /** Whether the client gets an answer from a local HTTPS server that shows the certificate. */
        fun assertReaches(expected: Boolean, client: OkHttpClient, certificate: HeldCertificate) {
            Settings.Secure.putString(RuntimeEnvironment.getApplication().contentResolver, Settings.Secure.ANDROID_ID, "a1b2c3")
            val server = MockWebServer()
            server.useHttps(HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory(), false)
            server.enqueue(MockResponse().setBody("{}"))
            server.start(InetAddress.getByName("127.0.0.1"), 0)
            val reached = try {
                client.newCall(Request.Builder().url(server.url("/").newBuilder().host("localhost").build()).build())
                    .execute().use { it.isSuccessful }
            } catch (e: SSLException) {
                false
            } finally {
                server.shutdown()
            }
            assertEquals(expected, reached)
        }
    }

    @Test
    fun httpsSwitchOnTrustsOnlyTheBundledCertificate() {
        // commit writes the value synchronously, before NetworkFactory is first touched in this
        // sandbox.
        RuntimeEnvironment.getApplication().getSharedPreferences("sp_config", Context.MODE_PRIVATE)
            .edit().putBoolean("HTTPS_SWITCH", true).commit()
        val store = KeyStore.getInstance("PKCS12").apply {
            HttpsSwitchTest::class.java.getResourceAsStream("/localhost.p12").use { load(it, "changeit".toCharArray()) }
        }
        val bundled = store.getCertificate("localhost") as X509Certificate
        // The key and certificate from the store rebuild the certificate the server presents, so
        // the first call is expected to succeed.
        val key = store.getKey("localhost", "changeit".toCharArray()) as PrivateKey
        assertReaches(true, NetworkFactory.secureClient, HeldCertificate(KeyPair(bundled.publicKey, key), bundled))
        assertReaches(false, NetworkFactory.secureClient, HeldCertificate.Builder().addSubjectAlternativeName("localhost").build())
    }
}
