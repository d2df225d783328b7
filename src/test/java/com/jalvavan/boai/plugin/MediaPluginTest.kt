/*
 * Tests the Media plugin through PageBridge, with the test acting as the user at each outside
 * screen. For picker actions, pick() calls allowNextPick, starts the action with exec and reads
 * the SelectorConfig that PictureSelector currently holds. A test can then check the options the
 * plugin set and drive the config's result listener with LocalMedia items built by media().
 * Activities the plugin starts are read from the activity shadow, and the crop case runs
 * CropActivity and hands its result back. The gallery case installs TableProvider under the media
 * authority and reads its rows back. The top-level image() helper is shared with the other tests
 * in this package.
 */
package com.jalvavan.boai.plugin

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.provider.MediaStore
import app.media.FileUtils
import app.media.ImageLoader
import com.jalvavan.boai.PageBridge
import com.jalvavan.boai.allowNextPick
import com.jalvavan.boai.TableProvider
import com.jalvavan.boai.entity.VideoBean
import com.jalvavan.boai.ui.activity.VideoPlayerActivity
import com.jalvavan.boai.ui.dialog.VoiceInputDialog
import com.luck.picture.lib.config.SelectMimeType
import com.luck.picture.lib.config.SelectorConfig
import com.luck.picture.lib.config.SelectorProviders
import com.luck.picture.lib.entity.LocalMedia
import e.m.a.CropActivity
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import java.io.File

/** An image file the test made, w x h pixels. */
fun image(name: String, width: Int, height: Int): File {
    // The file goes in the application cache directory, so reusing a name overwrites the earlier
    // file.
    val file = File(RuntimeEnvironment.getApplication().cacheDir, name)
    // Callers rely only on the pixel size of this blank JPEG (quality 90), not on its content.
    file.outputStream().use { Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
    return file
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MediaPluginTest {

    /**
     * A fresh bridge for every test, made in start().
     */
    private lateinit var page: PageBridge

    @Before
    fun start() {
        page = PageBridge()
        // The album copy and the watermark both assert paths under FileUtils.tempDir, so that
        // folder is made before any action runs.
        File(FileUtils.tempDir).mkdirs()
    }

    /** Calls the action, and returns what it asked PictureSelector for (its picker screen is the user's part). */
    private fun pick(action: String, args: JSONObject): Pair<String, SelectorConfig> {
        allowNextPick()
        val id = page.exec("Media", action, args)
        // The config read back is PictureSelector's current one, which is the config this action
        // just set up, provided no other pick starts in between.
        return id to SelectorProviders.getInstance().selectorConfig
    }

    /**
     * Builds one picker result: size comes from the real file, width and height are fixed at 40 x
     * 30 whatever the file holds, and the thumbnail defaults to the file itself; pass null to
     * model a recording without one.
     */
    private fun media(file: File, duration: Long = 0, thumbnail: String? = file.absolutePath) = LocalMedia().apply {
        realPath = file.absolutePath
        size = file.length()
        width = 40
        height = 30
        this.duration = duration
        videoThumbnailPath = thumbnail
    }

    @Test
    fun chooseImageFromCameraAndCancel() {
        // A sourceType of camera alone should make the image picker camera-only.
        val (id, config) = pick("chooseImage", JSONObject().put("count", 1).put("sourceType", JSONArray().put("camera")))
        assertTrue(config.isOnlyCamera)
        assertEquals(SelectMimeType.ofImage(), config.chooseMode)
        val photo = image("shot.jpg", 40, 30)
        config.onResultCallListener.onResult(arrayListOf(media(photo)))
        val data = page.answer(id)!!.data as JSONObject
        // A camera pick is answered at its own path in local-URL form, not copied; album picks
        // below are copied instead.
        assertEquals("http://localhost/" + photo.absolutePath, data.getJSONArray("tempFilePaths").getString(0))
        val file = data.getJSONArray("tempFiles").getJSONObject(0)
        assertEquals(photo.length(), file.getLong("size"))
        // This 40 is the width set by media(), which here happens to match the real image.
        assertEquals(40, file.getInt("width"))

        val (cancelled, again) = pick("chooseImage", JSONObject().put("sourceType", JSONArray().put("camera")))
        // onCancel answers the pending call with the cancel fail message.
        again.onResultCallListener.onCancel()
        assertEquals("chooseImage:fail cancel", page.answer(cancelled)!!.msg)
    }

    @Test
    fun chooseImageFromAlbumCopiesThePicks() {
        val (id, config) = pick("chooseImage", JSONObject().put("count", 3).put("sourceType", JSONArray().put("album")))
        // count maps to maxSelectNum, and an album-only pick hides the camera tile and uses the
        // ImageLoader singleton.
        assertEquals(3, config.maxSelectNum)
        assertFalse(config.isDisplayCamera)
        assertSame(ImageLoader.getInstance(), config.imageEngine)
        config.onResultCallListener.onResult(arrayListOf(media(image("album.jpg", 40, 30))))
        val path = FileUtils.fromLocalUrl((page.answer(id)!!.data as JSONObject).getJSONArray("tempFilePaths").getString(0))
        // Album picks are copied into tempDir as IMAGE_<digits>_<digits>.jpg, and the copy has the
        // same byte length as the source.
        assertTrue(path, Regex(Regex.escape(FileUtils.tempDir) + "IMAGE_\\d+_\\d+\\.jpg").matches(path))
        assertEquals(File(page.activity.cacheDir, "album.jpg").length(), File(path).length())
    }

    @Test
    fun chooseVideoRecordsForMaxDurationOrCopiesFromTheAlbum() {
        val (id, camera) = pick("chooseVideo", JSONObject().put("maxDuration", 15).put("sourceType", JSONArray().put("camera")))
        assertEquals(SelectMimeType.ofVideo(), camera.chooseMode)
        // maxDuration 15 becomes recordVideoMaxSecond 15, with videoQuality expected to be 1.
        assertEquals(15, camera.recordVideoMaxSecond)
        assertEquals(1, camera.videoQuality)
        val clip = File(page.activity.cacheDir, "clip.mp4").apply { writeBytes(ByteArray(64)) }
        // PictureSelector makes no thumbnail unless asked to.
        camera.onResultCallListener.onResult(arrayListOf(media(clip, 5000, null)))
        val recorded = (page.answer(id)!!.data as JSONObject).getJSONArray("tempFiles").getJSONObject(0)
        assertEquals(5000, recorded.getLong("duration"))
        // A null thumbnail still produces a cover key, holding an empty string.
        assertEquals("", recorded.getString("cover"))

        val (albumId, album) = pick("chooseVideo", JSONObject().put("sourceType", JSONArray().put("album")))
        album.onResultCallListener.onResult(arrayListOf(media(clip, 5000)))
        val copied = (page.answer(albumId)!!.data as JSONObject).getJSONArray("tempFilePaths").getString(0)
        // Album videos are copied to a VIDEO_<digits>_<digits>.mp4 file, the same way album images
        // are.
        assertTrue(copied, Regex(".*/VIDEO_\\d+_\\d+\\.mp4").matches(copied))
    }

    @Test
    fun previewVideoStartsThePlayer() {
        // exec is enough here: the action starts VideoPlayerActivity and passes the options as a
        // VideoBean under key_data.
        page.exec("Media", "previewVideo", JSONObject().put("current", "http://localhost/v.mp4").put("mute", true).put("autoplay", true))
        val intent = shadowOf(page.activity).nextStartedActivity
        assertEquals(VideoPlayerActivity::class.java.name, intent.component!!.className)
        val bean = intent.getSerializableExtra("key_data") as VideoBean
        assertEquals("http://localhost/v.mp4", bean.current)
        assertTrue(bean.mute && bean.autoplay)
    }

    @Test
    fun saveToPhotosAlbumCopiesIntoTheCollection() {
        // The test later reads this provider's rows by URI path and the bytes written for a row
        // URI.
        val media = Robolectric.setupContentProvider(TableProvider::class.java, "media")
        val photo = image("keep.jpg", 8, 8)
        val answer = page.call("Media", "saveImageToPhotosAlbum", JSONObject().put("filePath", photo.absolutePath))!!
        // On success the call answers with the input path unchanged.
        assertEquals(photo.absolutePath, answer.data)
        val images = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        assertEquals("keep.jpg", media.rows[images.path]!!.single().getAsString(MediaStore.MediaColumns.DISPLAY_NAME))
        // Row 1 is the first image inserted into this provider, and the bytes written for it must
        // equal the source JPEG.
        assertTrue(photo.readBytes().contentEquals(media.file(Uri.withAppendedPath(images, "1")).readBytes()))

        val missing = page.call("Media", "saveVideoToPhotosAlbum", JSONObject().put("filePath", "/nowhere.mp4"))!!
        // A missing source fails with the plugin's IO error message instead of throwing.
        assertEquals("saveVideoToPhotosAlbum:fail IO错误异常", missing.msg)
    }

    @Test
    fun cropImageAnswersTheCroppedFile() {
        val source = image("wide.jpg", 80, 40)
        val id = page.exec("Media", "cropImage", JSONObject().put("filePath", "http://localhost/" + source.absolutePath)
            .put("widthRatio", "1").put("heightRatio", "1"))
        // The plugin starts the crop screen for a result; the test builds CropActivity from that
        // same intent and feeds its result code and data back to the page's activity.
        val request = shadowOf(page.activity).nextStartedActivityForResult
        val crop = Robolectric.buildActivity(CropActivity::class.java, request.intent).setup().get()
        shadowOf(page.activity).receiveResult(request.intent, shadowOf(crop).resultCode, shadowOf(crop).resultIntent)
        val path = FileUtils.fromLocalUrl((page.answer(id)!!.data as JSONObject).getString("filePath"))
        val cropped = BitmapFactory.decodeFile(path)
        // A 1:1 ratio on an 80 x 40 source yields 40 x 40, the largest square the height allows.
        assertEquals(40 to 40, cropped.width to cropped.height)

        // A bare path is accepted as well; RESULT_CANCELED with no data answers with the cancel
        // fail message.
        val cancelled = page.exec("Media", "cropImage", JSONObject().put("filePath", source.absolutePath)
            .put("widthRatio", "4").put("heightRatio", "3"))
        val again = shadowOf(page.activity).nextStartedActivityForResult
        shadowOf(page.activity).receiveResult(again.intent, Activity.RESULT_CANCELED, null)
        assertEquals("cropImage:fail cancel", page.answer(cancelled)!!.msg)
    }

    @Test
    fun waterMarkWritesANewImageAndRefusesABadColour() {
        val source = image("plain.jpg", 120, 80)
        val args = JSONObject().put("filePath", source.absolutePath).put("text", "OK").put("fontSize", 12)
            .put("color", "#FF0000").put("padding", 4).put("position", "right-bottom")
        val path = FileUtils.fromLocalUrl((page.call("Media", "waterMark", args)!!.data as JSONObject).getString("filePath"))
        val marked = BitmapFactory.decodeFile(path)
        // The marked image keeps the source's 120 x 80 size and is written as a new file under
        // tempDir.
        assertEquals(120 to 80, marked.width to marked.height)
        assertTrue(path.startsWith(FileUtils.tempDir))
        // args.put changes the same object, so only the colour differs from the first call; an
        // unparsable colour surfaces the IllegalArgumentException text.
        assertEquals("waterMark:fail java.lang.IllegalArgumentException: Unknown color",
            page.call("Media", "waterMark", args.put("color", "reddish"))!!.msg)
    }

    @Test
    fun voiceInputShowsTheDialog() {
        page.exec("Media", "voiceInput", JSONObject())
        // The dialog appears through a fragment transaction that runs on the main looper, so the
        // looper is idled before the dialog is looked up by its voiceInput tag.
        ShadowLooper.idleMainLooper()
        assertTrue(page.activity.supportFragmentManager.findFragmentByTag("voiceInput") is VoiceInputDialog)
    }
}
