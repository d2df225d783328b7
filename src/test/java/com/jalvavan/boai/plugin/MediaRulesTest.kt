/*
 * Exercises the helpers behind the Media plugin directly, without a page: TextWatermark's corner
 * and centre placement, FileUtils' local-URL conversion and its delete and copy results, and
 * ImageCropper's choice of output path. Watermark placement is judged by inkCentre, which averages
 * the positions of the red pixels drawn on a white bitmap. The at() helper then reduces that
 * average to a quadrant name.
 */
package com.jalvavan.boai.plugin

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Color
import app.media.FileUtils
import app.media.ImageCropper
import app.media.TextWatermark
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MediaRulesTest {

    private val context = RuntimeEnvironment.getApplication()

    /** Centre of the drawn (red) pixels, as fractions of the width and height. */
    private fun inkCentre(bitmap: Bitmap): Pair<Float, Float> {
        // These are running sums of the x and y positions of matched pixels; if nothing matches, n
        // stays 0 and both fractions come out NaN.
        var x = 0L; var y = 0L; var n = 0L
        for (i in 0 until bitmap.width) for (j in 0 until bitmap.height) {
            // A pixel counts as ink only when red is above 128 and blue below 128; white (255 for
            // both) and grey edges fail this, so only reddish pixels are averaged.
            if (Color.red(bitmap.getPixel(i, j)) > 128 && Color.blue(bitmap.getPixel(i, j)) < 128) { x += i; y += j; n++ }
        }
        // For example, ink centred at (150, 40) in a 200 x 200 bitmap gives (0.75, 0.2), which
        // at() reads as right-top.
        return x.toFloat() / n / bitmap.width to y.toFloat() / n / bitmap.height
    }

    @Test
    fun watermarkLandsInItsCorner() {
        val blank = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.WHITE) }
        // A centre of exactly 0.5 counts as right or bottom.
        fun at(bitmap: Bitmap) = inkCentre(bitmap).let { (x, y) -> (if (x < 0.5f) "left" else "right") + "-" + (if (y < 0.5f) "top" else "bottom") }
        assertEquals("left-top", at(TextWatermark.drawTextTopLeft(context, blank, "WM", 10, Color.RED, 4, 4)))
        assertEquals("right-top", at(TextWatermark.drawTextTopRight(context, blank, "WM", 10, Color.RED, 4, 4)))
        assertEquals("left-bottom", at(TextWatermark.drawTextBottomLeft(context, blank, "WM", 10, Color.RED, 4, 4)))
        assertEquals("right-bottom", at(TextWatermark.drawTextBottomRight(context, blank, "WM", 10, Color.RED, 4, 4)))
        val (cx, cy) = inkCentre(TextWatermark.drawTextCentered(context, blank, "WM", 10, Color.RED))
        assertEquals(0.5f, cx, 0.05f)
        assertEquals(0.5f, cy, 0.05f)
        // The centre of the bitmap passed in is still white after the centred draw, so the helpers
        // draw on a copy, not on their input.
        assertEquals(Color.WHITE, blank.getPixel(100, 100))
    }

    @Test
    fun localUrlsDeletingAndCopying() {
        assertEquals("http://localhost//data/a.jpg", FileUtils.toLocalUrl("/data/a.jpg"))
        assertEquals("http://localhost//data/a.jpg", FileUtils.toLocalUrl("http://localhost//data/a.jpg"))
        assertEquals("/data/a.jpg", FileUtils.fromLocalUrl("http://localhost//data/a.jpg"))
        assertEquals("", FileUtils.fromLocalUrl(""))
        // deleteFile answers false both for a remote URL and for a path with no file behind it.
        assertFalse(FileUtils.deleteFile("https://cdn.example/a.jpg"))
        assertFalse(FileUtils.deleteFile("/no/such/file"))
        val source = File(context.cacheDir, "src.txt").apply { writeText("data") }
        // copyFile answers an empty string when the target folder or the source is missing, and
        // otherwise the path of the copy.
        assertEquals("", FileUtils.copyFile(source.path, "/no/such/dir", "copy.txt"))
        assertEquals("", FileUtils.copyFile(source.path + ".missing", context.cacheDir.path, "copy.txt"))
        val copy = FileUtils.copyFile(source.path, context.cacheDir.path, "copy.txt")
        assertEquals("data", File(copy).readText())
    }

    @Test
    fun cropWithoutDestinationWritesANewTempJpeg() {
        val activity = Robolectric.buildActivity(Activity::class.java).create().get()
        // With no destination given, the cropper chooses a new .jpg under tempDir even though the
        // source does not exist; a given destination is returned as it is.
        val dest = ImageCropper.cropImage(activity, File(context.cacheDir, "s.jpg").path)
        assertTrue(dest, dest.startsWith(FileUtils.tempDir) && dest.endsWith(".jpg"))
        assertEquals("/x/out.jpg", ImageCropper.cropImage(activity, "/x/s.jpg", "/x/out.jpg"))
    }
}
