/*
 * Runs the Network plugin's request, uploadFile and downloadFile actions against a MockWebServer
 * bound to 127.0.0.1. Each test instance gets its own server, which is shut down after the test.
 * Tests enqueue responses in the same order as their calls and read back what the server received
 * through taken(). request() builds the shared argument object, assertSigned checks the t and
 * apiSign parameters, and assertCommonHeaders checks the headers each call is expected to add. The
 * upload and download cases check where files may come from and go to, using the app's external
 * files folder, StorageManager's temp folder and its baseUrl prefix.
 */
package com.jalvavan.boai.plugin

import app.config.AppConfig
import app.media.DeviceInfo
import app.sign.Md5Hasher
import app.storage.StorageManager
import com.jalvavan.boai.PageBridge
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class NetworkPluginTest {

    /**
     * Port 0 lets the system choose a free port, and server.url() later builds addresses on that
     * port.
     */
    private val server = MockWebServer().apply { start(java.net.InetAddress.getByName("127.0.0.1"), 0) }

    init {
        // The phone's Android id, which every request carries.
        android.provider.Settings.Secure.putString(RuntimeEnvironment.getApplication().contentResolver,
            android.provider.Settings.Secure.ANDROID_ID, "a1b2c3")
    }

    @After
    fun stop() = server.shutdown()

    /**
     * The timeout is sent as a string, while data and header are nested JSON objects; city and
     * page in data are the fields the signature covers.
     */
    private fun request(method: String, path: String = "/api") = JSONObject()
        .put("url", server.url(path).toString()).put("method", method).put("timeout", "6000")
        .put("data", JSONObject().put("city", "sh").put("page", "2"))
        .put("header", JSONObject().put("x-page", "home"))

    /**
     * Waits up to five seconds for the next received request; !! turns the null returned on
     * timeout into a test failure.
     */
    private fun taken(): RecordedRequest = server.takeRequest(5, TimeUnit.SECONDS)!!

    /** t and apiSign as SignInterceptor builds them: md5 of the sorted key=value list with the api key. */
    private fun assertSigned(params: Map<String, String>) {
        val t = params.getValue("t")
        // The keys are in alphabetical order, for example apiKey=<clientId>,city=sh,page=2,t=<t>,
        // and t is taken from the request itself.
        val source = "apiKey=${AppConfig.clientId},city=sh,page=2,t=$t"
        assertEquals(Md5Hasher.md5Hex(source), params["apiSign"])
        // apiKey is part of the hashed string but must not be sent as a parameter.
        assertFalse(params.containsKey("apiKey"))
    }

    private fun assertCommonHeaders(recorded: RecordedRequest) {
        assertEquals("home", recorded.getHeader("x-page"))
        assertEquals("android", recorded.getHeader("source-terminal"))
        assertEquals("mobile", recorded.getHeader("terminal-type"))
        assertEquals(RuntimeEnvironment.getApplication().getString(DeviceInfo.getResId()), recorded.getHeader("app-name"))
        assertEquals("Android", recorded.getHeader("os-name"))
        // The version code 1 and name 1.0.0 are the values this test build is expected to report.
        assertEquals("1", recorded.getHeader("app-version-code"))
        assertEquals("1.0.0", recorded.getHeader("app-version-name"))
        assertEquals(RuntimeEnvironment.getApplication().packageName, recorded.getHeader("app-id"))
        assertNotNull(recorded.getHeader("device-model"))
        // The device model and nonce vary from run to run, so only their presence is checked.
        assertNotNull(recorded.getHeader("nonce"))
    }

    @Test
    fun getSendsSignedQueryAndAnswersTheJson() {
        server.enqueue(MockResponse().setBody("""{"list":[1,2]}"""))
        val answer = PageBridge().call("Network", "request", request("GET"))!!
        // On success, answer.json carries code 0, and data is the parsed response body.
        assertEquals(0, answer.json.getInt("code"))
        assertEquals("[1,2]", (answer.data as JSONObject).getJSONArray("list").toString())
        val recorded = taken()
        assertEquals("GET", recorded.method)
        val url = recorded.requestUrl!!
        // For GET, the signed parameters travel in the query string.
        assertSigned(url.queryParameterNames.associateWith { url.queryParameter(it)!! })
        assertCommonHeaders(recorded)
    }

    @Test
    fun postSendsSignedFormAndEachRequestGetsAFreshNonce() {
        server.enqueue(MockResponse().setBody("""{"ok":true}"""))
        server.enqueue(MockResponse().setBody("""{"ok":true}"""))
        val page = PageBridge()
        assertEquals(true, (page.call("Network", "request", request("POST"))!!.data as JSONObject).getBoolean("ok"))
        val first = taken()
        assertEquals("POST", first.method)
        // For POST, they travel as a form body, split here into key=value pairs without URL
        // decoding, which works because the values are plain.
        val form = first.body.readUtf8().split("&").associate { it.substringBefore("=") to it.substringAfter("=") }
        assertSigned(form)
        assertCommonHeaders(first)
        page.call("Network", "request", request("POST"))
        // Two otherwise identical calls must carry different nonce headers.
        assertNotEquals(first.getHeader("nonce"), taken().getHeader("nonce"))
    }

    @Test
    fun optionsAndHeadRequests() {
        server.enqueue(MockResponse().setBody("""{"allow":"GET"}"""))
        server.enqueue(MockResponse().setHeader("x-total", "3"))
        val page = PageBridge()
        assertEquals("GET", (page.call("Network", "request", request("OPTIONS"))!!.data as JSONObject).getString("allow"))
        assertEquals("OPTIONS", taken().method)
        val head = page.call("Network", "request", request("HEAD"))!!
        assertTrue(head.ok)
        // A HEAD response has no body, so the call answers ok with an empty JSON object.
        assertEquals(0, (head.data as JSONObject).length())
        assertEquals("HEAD", taken().method)
    }

    @Test
    fun httpErrorsAndBodiesThatAreNotJsonFail() {
        server.enqueue(MockResponse().setResponseCode(500))
        server.enqueue(MockResponse().setBody("<html>busy</html>"))
        val page = PageBridge()
        val error = page.call("Network", "request", request("GET"))!!
        // An HTTP error gives code -1 and a message starting with the status; an HTML body then
        // fails at JSON parsing; PUT is refused before any request is sent, so no response is
        // enqueued for it.
        assertEquals(-1, error.json.getInt("code"))
        assertTrue(error.msg, error.msg.startsWith("request:fail HTTP 500"))
        assertTrue(page.call("Network", "request", request("GET"))!!.msg.startsWith("request:fail "))
        assertEquals("request:fail unsupported method PUT", page.call("Network", "request", request("PUT"))!!.msg)
    }

    @Test
    fun requestWithoutTimeoutUsesTheDefault() {
        server.enqueue(MockResponse().setBody("{}"))
        // Without a timeout key the call still succeeds.
        assertTrue(PageBridge().call("Network", "request", request("GET").apply { remove("timeout") })!!.ok)
    }

    @Test
    fun uploadFileSendsTheFilePart() {
        server.enqueue(MockResponse().setBody("""{"url":"/files/1"}"""))
        // The file sits in the app's external files folder, which uploadFile accepts.
        val file = File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "note.txt").apply { writeText("hello upload") }
        val page = PageBridge()
        // The page hands back the local URL the app gave it for the file.
        val args = JSONObject().put("url", server.url("/upload").toString()).put("filePath", StorageManager.baseUrl + file.absolutePath)
            .put("header", JSONObject()).put("timeout", "6000")
        assertEquals("/files/1", (page.call("Network", "uploadFile", args)!!.data as JSONObject).getString("url"))
        val body = taken().body.readUtf8()
        // The multipart part is named file and carries the file's own name.
        assertTrue(body.contains("name=\"file\"; filename=\"note.txt\""))
        assertTrue(body.contains("hello upload"))

        // A missing file is reported by a toast, which the test reads after idling the main looper
        // instead of reading an answer.
        page.exec("Network", "uploadFile", args.put("filePath", file.absolutePath + ".missing"))
        ShadowLooper.idleMainLooper()
        assertEquals("文件不存在", ShadowToast.getTextOfLatestToast())
        val private = File(RuntimeEnvironment.getApplication().filesDir, "token.txt").apply { writeText("secret") }
        // A file in the internal filesDir is outside the accepted folder and is refused as an
        // invalid filePath.
        assertEquals("uploadFile:fail invalid filePath", page.call("Network", "uploadFile", args.put("filePath", private.absolutePath))!!.msg)
    }

    @Test
    fun downloadFileWritesIntoTheTempOrAppFolder() {
        server.enqueue(MockResponse().setBody("file body"))
        server.enqueue(MockResponse().setBody("second body"))
        val page = PageBridge()
        val temp = page.call("Network", "downloadFile", JSONObject().put("url", server.url("/d/report.pdf").toString()))!!
        // Without a filePath, the download goes into StorageManager.tempDirPath under the URL's
        // last path segment, here report.pdf.
        val tempPath = StorageManager.tempDirPath + "report.pdf"
        assertEquals(200, (temp.data as JSONObject).getInt("statusCode"))
        assertEquals(StorageManager.baseUrl + tempPath, (temp.data as JSONObject).getString("filePath"))
        assertEquals("file body", File(tempPath).readText())

        val named = page.call("Network", "downloadFile",
            JSONObject().put("url", server.url("/d/x").toString()).put("filePath", "docs/a.txt"))!!
        // A relative filePath resolves under the external files folder, and the docs subfolder is
        // created for the write.
        val appPath = RuntimeEnvironment.getApplication().getExternalFilesDir(null)!!.absolutePath + "/docs/a.txt"
        assertEquals(StorageManager.baseUrl + appPath, (named.data as JSONObject).getString("filePath"))
        assertEquals("second body", File(appPath).readText())

        val outside = page.call("Network", "downloadFile",
            JSONObject().put("url", server.url("/d/x").toString()).put("filePath", "../../escape.txt"))!!
        // A relative path that climbs out of that folder is refused with the invalid filePath
        // message.
        assertEquals("downloadFile:fail invalid filePath", outside.msg)
    }

    @Test
    fun overlappingDownloadsEachAnswerAndFailuresFail() {
        server.enqueue(MockResponse().setBody("one"))
        server.enqueue(MockResponse().setBody("two"))
        val page = PageBridge()
        // Both downloads start before either answer is read, so each answer must match its own id.
        val first = page.exec("Network", "downloadFile", JSONObject().put("url", server.url("/d/one.txt").toString()))
        val second = page.exec("Network", "downloadFile", JSONObject().put("url", server.url("/d/two.txt").toString()))
        assertEquals(StorageManager.baseUrl + StorageManager.tempDirPath + "one.txt", (page.answer(first)!!.data as JSONObject).getString("filePath"))
        assertEquals(StorageManager.baseUrl + StorageManager.tempDirPath + "two.txt", (page.answer(second)!!.data as JSONObject).getString("filePath"))

        server.enqueue(MockResponse().setResponseCode(404))
        // A 404 yields HTTP 404 followed by the reason phrase MockWebServer sends.
        assertEquals("downloadFile:fail HTTP 404 Client Error", page.call("Network", "downloadFile",
            JSONObject().put("url", server.url("/d/gone.txt").toString()))!!.msg)
        server.enqueue(MockResponse().setBody("three"))
        // A plain file named blocked sits where the download needs a folder, so writing blocked/x
        // fails after the "three" response has been taken.
        File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "blocked").writeText("a file, not a folder")
        assertEquals("downloadFile:fail write failed", page.call("Network", "downloadFile",
            JSONObject().put("url", server.url("/d/x").toString()).put("filePath", "blocked/x"))!!.msg)
    }
}
