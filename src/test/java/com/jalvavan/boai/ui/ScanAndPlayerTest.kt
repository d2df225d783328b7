/*
 * Checks the QR scanner screen and the video player. scan() starts scanCode from PageBridge and
 * builds QrScanActivity from the intent the page started. It then taps "select image" and feeds
 * the picker's result listener a LocalMedia pointing at a generated PNG. The scanner decodes that
 * file, and the page's answer for the scanCode call id carries either the text or a failure
 * message. Native graphics mode lets the bitmaps be compressed and decoded for real. The player
 * test builds VideoPlayerActivity from a VideoBean extra and checks the player's state and the
 * full-screen toggle.
 */
package com.jalvavan.boai.ui

import android.Manifest
import android.content.pm.ActivityInfo
import android.graphics.Bitmap
import android.graphics.Color
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import cn.bingoogolapple.qrcode.zbar.ZBarView
import com.google.android.exoplayer2.ui.PlayerView
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import com.jalvavan.boai.PageBridge
import com.jalvavan.boai.allowNextPick
import com.jalvavan.boai.R
import com.jalvavan.boai.entity.VideoBean
import com.jalvavan.boai.ui.activity.QrScanActivity
import com.jalvavan.boai.ui.activity.VideoPlayerActivity
import com.luck.picture.lib.config.SelectorProviders
import com.luck.picture.lib.entity.LocalMedia
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ScanAndPlayerTest {

    /**
     * Writes a 200-pixel square PNG to the cache directory. It is all white, or carries qrText's
     * QR modules in black when qrText is non-null.
     */
    private fun picture(name: String, qrText: String?): File {
        val size = 200
        val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.WHITE) }
        if (qrText != null) {
            val matrix = QRCodeWriter().encode(qrText, BarcodeFormat.QR_CODE, size, size)
            // The BitMatrix is indexed as [x, y], matching setPixel's column-then-row order.
            for (x in 0 until size) for (y in 0 until size) if (matrix[x, y]) bitmap.setPixel(x, y, Color.BLACK)
        }
        return File(RuntimeEnvironment.getApplication().cacheDir, name).apply { outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) } }
    }

    /** scanCode from the page, then the scanner's "select image" with the picture the user picks. */
    private fun scan(picked: File): Pair<PageBridge, String> {
        // Camera permission is granted up front, and the scanner is then expected to be spotting.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        val page = PageBridge()
        // exec returns the call id that page.answer later looks up.
        val id = page.exec("Device", "scanCode")
        ShadowLooper.idleMainLooper()
        // The scanner is built from the intent the page activity started, which ties its answer
        // back to this page.
        val scanner = Robolectric.buildActivity(QrScanActivity::class.java, shadowOf(page.activity).nextStartedActivity).setup().get()
        assertTrue(scanner.findViewById<ZBarView>(R.id.zbarview).isSpotting)
        allowNextPick()
        scanner.findViewById<TextView>(R.id.sel_img).performClick()
        val config = SelectorProviders.getInstance().selectorConfig
        // The image picker allows a single selection.
        assertEquals(1, config.maxSelectNum)
        // Calling the result listener directly plays the user's pick. The item's realPath is the
        // file the scanner decodes.
        config.onResultCallListener.onResult(arrayListOf(LocalMedia().apply { realPath = picked.absolutePath }))
        return page to id
    }

    @Test
    fun scanningAPictureAnswersItsCode() {
        val (page, id) = scan(picture("qr.png", "https://web.example/pay?id=7"))
        assertEquals("https://web.example/pay?id=7", (page.answer(id)!!.data as JSONObject).getString("result"))
    }

    @Test
    fun aPictureWithoutCodeToastsAndFails() {
        val (page, id) = scan(picture("blank.png", null))
        // An undecodable picture fails the call with "scanCode:fail" followed by the same text the
        // toast shows.
        assertEquals("scanCode:fail 扫码失败，请重新尝试", page.answer(id)!!.msg)
        assertEquals("扫码失败，请重新尝试", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun torchButtonSwitchesTheTorchAndItsIcon() {
        val scanner = Robolectric.buildActivity(QrScanActivity::class.java).setup().get()
        val flash = scanner.findViewById<ImageView>(R.id.flash)
        val zbar = scanner.findViewById<ZBarView>(R.id.zbarview)
        // Each click flips the torch, and the icon follows: torch_on while lit, torch_off
        // otherwise.
        flash.performClick()
        assertTrue(zbar.isTorchOn)
        assertEquals(R.mipmap.torch_on, shadowOf(flash.drawable).createdFromResId)
        flash.performClick()
        assertFalse(zbar.isTorchOn)
        assertEquals(R.mipmap.torch_off, shadowOf(flash.drawable).createdFromResId)
    }

    @Test
    fun playerPlaysTheLocalFileAndSwitchesFullScreen() {
        val bean = VideoBean().apply { current = "http://localhost//sdcard/v.mp4"; mute = true; autoplay = true }
        val intent = android.content.Intent(RuntimeEnvironment.getApplication(), VideoPlayerActivity::class.java).putExtra("key_data", bean)
        val activity = Robolectric.buildActivity(VideoPlayerActivity::class.java, intent).setup().get()
        val player = activity.findViewById<PlayerView>(R.id.exo_player).player!!
        assertEquals("file:///sdcard/v.mp4", player.currentMediaItem!!.localConfiguration!!.uri.toString())
        assertEquals(0f, player.volume)
        assertTrue(player.playWhenReady)

        val enlarge = activity.findViewById<ImageView>(R.id.iv_live_enlarge)
        // The first click goes landscape, hides the action bar and swaps the icon. The second
        // click restores portrait and the bar.
        enlarge.performClick()
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.requestedOrientation)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.action_bar).visibility)
        assertEquals(R.drawable.planet_hy_ioc_zoom_in_nor, shadowOf(enlarge.drawable).createdFromResId)
        enlarge.performClick()
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.requestedOrientation)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.action_bar).visibility)
        // The back area finishes the activity.
        activity.findViewById<View>(R.id.back_layout).performClick()
        assertTrue(activity.isFinishing)
    }
}
