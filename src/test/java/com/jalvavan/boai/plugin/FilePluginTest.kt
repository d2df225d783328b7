package com.jalvavan.boai.plugin

import android.media.MediaMetadataRetriever
import android.util.Base64
import app.media.FileUtils
import com.jalvavan.boai.PageBridge
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.util.DataSource
import java.io.File
import java.util.zip.ZipFile

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class FilePluginTest {

    @Test
    fun removeFileDeletesItAndAnswersThePath() {
        val page = PageBridge()
        val file = File(page.activity.cacheDir, "old.txt").apply { writeText("x") }
        val url = "http://localhost/" + file.absolutePath
        // removeFile answers with the same URL it was given and removes the file, so the identical
        // second call finds nothing and fails.
        assertEquals(url, page.call("File", "removeFile", JSONObject().put("filePath", url))!!.data)
        assertFalse(file.exists())
        assertEquals("removeFile:fail 文件不存在", page.call("File", "removeFile", JSONObject().put("filePath", url))!!.msg)
    }

    @Test
    fun fileToBase64AndItsMissingFile() {
        val page = PageBridge()
        val file = File(page.activity.cacheDir, "b.txt").apply { writeText("hello") }
        val answer = page.call("File", "fileToBase64", JSONObject().put("filePath", "http://localhost/" + file.absolutePath))!!
        // The base64 field decodes back to the five bytes that were written, so the encoding
        // covers the whole file.
        assertEquals("hello", String(Base64.decode((answer.data as JSONObject).getString("base64"), Base64.DEFAULT)))
        // A bare path to a missing file surfaces the FileNotFoundException text after the
        // "fileToBase64:fail " prefix.
        assertTrue(page.call("File", "fileToBase64", JSONObject().put("filePath", "/missing.txt"))!!.msg
            .startsWith("fileToBase64:fail java.io.FileNotFoundException"))
    }

    @Test
    fun getFileInfoOfAnImageAndAVideo() {
        val page = PageBridge()
        // image() is the helper in MediaPluginTest.kt in this package; it writes a 64 x 48 JPEG
        // into the application cache directory.
        val photo = image("info.jpg", 64, 48)
        val info = page.call("File", "getFileInfo", JSONObject().put("filePath", "http://localhost/" + photo.absolutePath)
            .put("fileType", "image"))!!.data as JSONObject
        // size is the byte length on disk, while width and height are pixel dimensions, so the
        // expected list is [file length, 64, 48].
        assertEquals(listOf(photo.length(), 64L, 48L), listOf(info.getLong("size"), info.getLong("width"), info.getLong("height")))
        assertEquals("getFileInfo:fail 文件不存在", page.call("File", "getFileInfo", JSONObject().put("filePath", "/missing.jpg"))!!.msg)

        // The 32 zero bytes are not a playable video: width, height and duration come only from
        // the metadata registered below, and size is the 32-byte length.
        val clip = File(page.activity.cacheDir, "info.mp4").apply { writeBytes(ByteArray(32)) }
        // The shadow keys its metadata by data source, so the source must be built from the same
        // absolute path that the call passes.
        val source = DataSource.toDataSource(clip.absolutePath)
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "320")
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "240")
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, "4200")
        val video = page.call("File", "getFileInfo", JSONObject().put("filePath", clip.absolutePath)
            .put("fileType", "video"))!!.data as JSONObject
        assertEquals(listOf(32L, 320L, 240L, 4200L),
            listOf(video.getLong("size"), video.getLong("width"), video.getLong("height"), video.getLong("duration")))
    }

    @Test
    fun compressFileZipsTheFilesThatExist() {
        val page = PageBridge()
        val a = File(page.activity.cacheDir, "a.txt").apply { writeText("A") }
        // The second URL names a file that does not exist; the zip skips it instead of failing,
        // which leaves a single entry.
        val paths = JSONArray().put("http://localhost/" + a.absolutePath).put("http://localhost//nowhere/b.txt")
        val url = (page.call("File", "compressFile", JSONObject().put("filePaths", paths))!!.data as JSONObject).getString("filePath")
        // The archive is expected at box.zip inside FileUtils.zipDir and is answered in local-URL
        // form.
        assertEquals(FileUtils.toLocalUrl(FileUtils.zipDir + "/box.zip"), url)
        // fromLocalUrl turns the answer back into a plain path for ZipFile; the entry name is
        // "a.txt", with no folder part.
        ZipFile(FileUtils.fromLocalUrl(url)).use { zip ->
            assertEquals(listOf("a.txt"), zip.entries().toList().map { it.name })
        }
    }
}
