/*
 * Unit checks of the network layer: SignInterceptor's signing, BaseRawObserver's sorting into
 * onSuccess and onFail, FileDownloader's callbacks, and both clients' trust with the HTTPS switch
 * off. Recorder and Progress keep what the callbacks receive, so each test can compare it with a
 * fixed expectation.
 */
package com.jalvavan.boai.network

import app.config.AppConfig
import app.network.NetworkFactory
import app.network.SignInterceptor
import app.network.TlsConfigurator
import app.sign.Md5Hasher
import app.storage.FileDownloader
import com.jalvavan.boai.api.XError
import com.jalvavan.boai.base.BaseRawObserver
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.ResponseBody.Companion.asResponseBody
import okhttp3.ResponseBody.Companion.toResponseBody
import okio.buffer
import okio.source
import java.io.ByteArrayInputStream
import okhttp3.tls.HeldCertificate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.net.SocketTimeoutException

@RunWith(RobolectricTestRunner::class)
class NetworkRulesTest {

    @Test
    fun signParamsSortsDropsEmptiesAndReplacesTheSign() {
        // The input holds an empty value, the string null and an old apiSign. The expected sign is
        // the MD5 of the remaining pairs plus apiKey, sorted by key and joined by commas. apiKey
        // itself must not stay in the map.
        val signed = SignInterceptor().signParams(mutableMapOf(
            "page" to "2", "city" to "sh", "note" to "", "gone" to "null", "t" to "1700", "apiSign" to "old"))
        val expected = Md5Hasher.md5Hex("apiKey=${AppConfig.clientId},city=sh,page=2,t=1700")
        assertEquals(expected, signed["apiSign"])
        assertFalse(signed.containsKey("apiKey"))
        // A map without t gets a non-empty t added.
        assertTrue(SignInterceptor().signParams(mutableMapOf("a" to "1"))["t"]!!.isNotEmpty())
    }

    private class Recorder : BaseRawObserver() {
        var body: String? = null
        var error: XError? = null
        override fun onSuccess(response: String?) { body = response }
        override fun onFail(e: XError) { error = e }
    }

    @Test
    fun rawObserverSortsBodiesAndErrors() {
        val json = Recorder().apply { onNext("""{"a":1}""") }
        assertEquals("""{"a":1}""", json.body)
        // A JSON array is passed through as a success as well.
        assertEquals("[1,2]", Recorder().apply { onNext("[1,2]") }.body)
        // A body that is not JSON becomes an error with code 1000.
        val html = Recorder().apply { onNext("<html/>") }
        assertEquals("1000" to "服务器异常", html.error!!.code to html.error!!.msg)
        val timeout = Recorder().apply { onError(SocketTimeoutException()) }
        assertEquals("2000" to "当前网络状态不好", timeout.error!!.code to timeout.error!!.msg)
        val other = Recorder().apply { onError(IllegalStateException("refused")) }
        assertEquals("2000" to "refused", other.error!!.code to other.error!!.msg)
        // An exception without a message falls back to a generic network-error text.
        val silent = Recorder().apply { onError(RuntimeException()) }
        assertEquals("网络异常", silent.error!!.msg)
    }

    private class Progress : FileDownloader.DownloadListener {
        val events = ArrayList<String>()
        override fun onStartDownload() { events += "start" }
        override fun onDownload(progress: Double) { events += "%.0f".format(progress) }
        override fun onFinishDownload() { events += "finish" }
        override fun onDownloadError(e: Exception) { events += "error" }
    }

    @Test
    fun fileDownloaderReportsProgressAndErrors() {
        val dir = RuntimeEnvironment.getApplication().cacheDir
        val progress = Progress()
        val body = ByteArray(5000) { 1 }.toResponseBody("application/octet-stream".toMediaType())
        assertTrue(FileDownloader.download(body, File(dir, "sub/data.bin").path, progress))
        // For 5000 bytes the reports are 41, 82, 100 and a second 100, then finish. The first two
        // match 2048 and 4096 of 5000 bytes rounded.
        assertEquals(listOf("start", "41", "82", "100", "100", "finish"), progress.events)
        // The missing sub directory is created by the download.
        assertEquals(5000, File(dir, "sub/data.bin").length())

        val blocked = File(dir, "plain-file").apply { writeText("x") }
        val failed = Progress()
        // The target's parent is a plain file, so the output cannot be created; the listener sees
        // only start and error, and the call returns false.
        assertFalse(FileDownloader.download("x".toResponseBody(), File(blocked, "inside.bin").path, failed))
        assertEquals(listOf("start", "error"), failed.events)

        var closed = false
        val stream = object : ByteArrayInputStream(ByteArray(10)) { override fun close() { closed = true } }
        assertTrue(FileDownloader.download(stream.source().buffer().asResponseBody(null, 10), File(dir, "c.bin").path, null))
        // The body's stream must be closed even when no listener is given.
        assertTrue(closed)
    }

    @Test
    fun httpsSwitchOffTrustsOnlyTheSystemCertificates() {
        val selfSigned = HeldCertificate.Builder().addSubjectAlternativeName("localhost").build()
        // With the switch off, neither client accepts a self-signed certificate, and the trust
        // manager built from null lists system issuers.
        HttpsSwitchTest.assertReaches(false, NetworkFactory.secureClient, selfSigned)
        HttpsSwitchTest.assertReaches(false, NetworkFactory.compatibleClient, selfSigned)
        assertTrue(TlsConfigurator.createSslConfig(null).x509TrustManager.acceptedIssuers.isNotEmpty())
    }
}
