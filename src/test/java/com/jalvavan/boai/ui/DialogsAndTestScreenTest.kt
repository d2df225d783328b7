/*
 * Exercises the voice-input dialog opened from the page, its two text watchers, the loading
 * dialog's size and the buttons of MainActivity's test screen. Speech is simulated by pressing and
 * releasing the record button. In between, SpeechRecognizer.feedResult or feedError queues what
 * the recognizer hands back when listening stops. The main looper is idled after each release so
 * queued callbacks and fragment transactions run. Picker buttons are checked through the
 * SelectorConfig that SelectorProviders holds after each click, with allowNextPick called before
 * it.
 */
package com.jalvavan.boai.ui

import android.Manifest
import android.content.res.Resources
import android.os.Build
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import app.common.base.util.PictureConfig
import com.iflytek.cloud.SpeechRecognizer
import com.jalvavan.boai.PageBridge
import com.jalvavan.boai.allowNextPick
import com.jalvavan.boai.R
import com.jalvavan.boai.ui.dialog.ButtonStateWatcher
import com.jalvavan.boai.ui.dialog.ContentSyncWatcher
import com.jalvavan.boai.ui.dialog.LoadingDialog
import com.luck.picture.lib.config.SelectMimeType
import com.luck.picture.lib.config.SelectorConfig
import com.luck.picture.lib.config.SelectorProviders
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
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class DialogsAndTestScreenTest {

    /**
     * A plain FragmentActivity, used to host dialogs and inflate layouts without the web page.
     */
    private val host = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
    /**
     * Assigned only by voiceInput(), so a test must call it before touching page.
     */
    private lateinit var page: PageBridge

    /** The page's voiceInput shows the dialog over the web page. */
    private fun voiceInput(): View {
        page = PageBridge()
        page.exec("Media", "voiceInput", JSONObject())
        // Idling lets the dialog's fragment transaction commit before it is looked up by its
        // "voiceInput" tag.
        ShadowLooper.idleMainLooper()
        return page.activity.supportFragmentManager.findFragmentByTag("voiceInput")!!.requireView()
    }

    private fun hold(view: View, feed: () -> Unit) {
        val record = view.findViewById<ImageButton>(R.id.ib_rec)
        // Anything fed between the down and up events is queued. The recognizer delivers it in
        // feed order once listening stops, with the last item flagged as final.
        record.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0f, 0f, 0))
        feed()
        record.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0f, 0f, 0))
        ShadowLooper.idleMainLooper()
    }

    /**
     * Builds the recognizer's result JSON with one ws entry per word, each holding a single cw
     * candidate: words("a", "b") gives {"ws":[{"cw":[{"w":"a"}]},{"cw":[{"w":"b"}]}]}.
     */
    private fun words(vararg w: String) = """{"ws":[${w.joinToString(",") { """{"cw":[{"w":"$it"}]}""" }}]}"""

    @Test
    fun holdingRecordAppendsTheRecognisedTextAndTheButtonsFollow() {
        val view = voiceInput()
        val content = view.findViewById<TextView>(R.id.tv_content)
        hold(view) { SpeechRecognizer.feedResult(words("今天", "天气")) }
        // A second hold appends to the first instead of replacing it, so the content is the words
        // of both results joined.
        hold(view) { SpeechRecognizer.feedResult(words("很好")) }
        assertEquals("今天天气很好", content.text.toString())
        assertEquals(View.VISIBLE, view.findViewById<View>(R.id.tv_confirm).visibility)
        assertEquals(View.GONE, view.findViewById<View>(R.id.iv_dismiss).visibility)
        // Clearing empties the text, and the button watcher brings the press-to-talk hint back.
        view.findViewById<TextView>(R.id.tv_clear).performClick()
        assertEquals("", content.text.toString())
        assertEquals(View.VISIBLE, view.findViewById<View>(R.id.tv_press_talk).visibility)

        hold(view) { SpeechRecognizer.feedResult(words("你好")) }
        // Tapping the read-only content swaps in the edit field, prefilled with the same text.
        // Edits then sync back to the content view.
        content.performClick()
        val edit = view.findViewById<EditText>(R.id.et_content)
        assertEquals(View.VISIBLE, edit.visibility)
        assertEquals("你好", edit.text.toString())
        edit.setText("改过")
        assertEquals("改过", content.text.toString())
        // The page holds no focused view when the edit field loses focus.
        edit.onFocusChangeListener.onFocusChange(edit, false)
        // Confirm dismisses the dialog, so its tag no longer finds a fragment after the looper
        // idles.
        view.findViewById<TextView>(R.id.tv_confirm).performClick()
        ShadowLooper.idleMainLooper()
        assertTrue(page.activity.supportFragmentManager.findFragmentByTag("voiceInput") == null)
    }

    @Test
    fun emptiedEditGoesBackToReadOnlyAndTheButtonsFollowTheText() {
        // Inflated without the dialog, with both watchers attached by hand, so the watchers are
        // checked on their own.
        val view = LayoutInflater.from(host).inflate(R.layout.layout_voice_input_arrow, null)
        val content = view.findViewById<TextView>(R.id.tv_content)
        val edit = view.findViewById<EditText>(R.id.et_content)
        content.addTextChangedListener(ButtonStateWatcher(view))
        edit.addTextChangedListener(ContentSyncWatcher(view))
        content.visibility = View.GONE
        edit.visibility = View.VISIBLE
        edit.setText("draft")
        assertEquals("draft", content.text.toString())
        assertEquals(View.VISIBLE, view.findViewById<View>(R.id.tv_clear).visibility)
        assertEquals(View.INVISIBLE, view.findViewById<View>(R.id.tv_press_talk).visibility)
        // Emptying the edit field swaps back to the read-only view. The buttons return to their
        // empty-text state: confirm hidden, dismiss shown.
        edit.setText("")
        assertEquals(View.GONE, edit.visibility)
        assertEquals(View.VISIBLE, content.visibility)
        assertEquals(View.GONE, view.findViewById<View>(R.id.tv_confirm).visibility)
        assertEquals(View.VISIBLE, view.findViewById<View>(R.id.iv_dismiss).visibility)
    }

    @Test
    fun recogniserErrorsToastExceptNoSpeech() {
        val view = voiceInput()
        ShadowToast.reset()
        // A hold with nothing fed ends in the no-speech error, 10118, which must not show a toast.
        hold(view) {}
        assertEquals(0, ShadowToast.shownToastCount())
        // Any other error code, here 10114, shows the unavailable-input toast.
        hold(view) { SpeechRecognizer.feedError(10114) }
        assertEquals("语音输入暂不可用", ShadowToast.getTextOfLatestToast())
        // Result text that is not JSON leaves the content unchanged, here still empty.
        hold(view) { SpeechRecognizer.feedResult("not json") }
        assertEquals("", view.findViewById<TextView>(R.id.tv_content).text.toString())
    }

    @Test
    fun loadingDialogIsAQuarterOfTheShorterSide() {
        LoadingDialog.newInstance().show(host.supportFragmentManager, "loading")
        ShadowLooper.idleMainLooper()
        val image = host.supportFragmentManager.findFragmentByTag("loading")!!.requireView().findViewById<ImageView>(R.id.iv_loading)
        val metrics = Resources.getSystem().displayMetrics
        // The expected side is a quarter of the shorter display side, truncated toward zero. A 320
        // by 470 pixel display gives 80.
        val side = (minOf(metrics.widthPixels, metrics.heightPixels) * 0.25).toInt()
        assertEquals(side to side, image.layoutParams.width to image.layoutParams.height)
    }

    /** The test screen's progress bar spins for ever: the screen is shown with paused frames. */
    private fun testScreen(): MainActivity {
        // Pausing the choreographer lets setup() return instead of drawing frames for the spinning
        // progress bar.
        ShadowChoreographer.setPaused(true)
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    private fun click(screen: MainActivity, id: Int): SelectorConfig {
        // allowNextPick runs before every click so the picker records its config. The config
        // returned belongs to the latest click only.
        allowNextPick()
        screen.findViewById<View>(id).performClick()
        return SelectorProviders.getInstance().selectorConfig
    }

    @Test
    fun testScreenButtonsOpenThePickerAndCamera() {
        val screen = testScreen()
        val photo = click(screen, R.id.paizhao)
        assertTrue(photo.isOnlyCamera)
        assertEquals(SelectMimeType.ofImage(), photo.chooseMode)
        val album = click(screen, R.id.xiangce)
        assertEquals(6, album.maxSelectNum)
        // The album opens with six selectable items, and its grid span count is expected to equal
        // PictureConfig's maxSelect.
        assertEquals(PictureConfig.getInstance().maxSelect, album.imageSpanCount)
        assertEquals(50, click(screen, R.id.luxiang).recordVideoMaxSecond)
        assertEquals(SelectMimeType.ofVideo(), click(screen, R.id.xiangceshiping).chooseMode)
        // The scan-camera button records for 15 seconds and also leaves 15 in PictureConfig's
        // recordSeconds.
        assertEquals(15, click(screen, R.id.scanCamera).recordVideoMaxSecond)
        assertEquals(15, PictureConfig.getInstance().recordSeconds)
    }

    @Test
    fun testScreenToastsSystemAndPermissionInfo() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        val screen = testScreen()
        screen.findViewById<View>(R.id.getSystemInfo).performClick()
        // The system-info toast begins with brand, model and release joined without separators.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(Build.BRAND + Build.MODEL + Build.VERSION.RELEASE))
        screen.findViewById<View>(R.id.getSystemPermissionInfo).performClick()
        // With only the camera granted, the toast reports true for camera and false for location
        // and microphone, and no value prints as null.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("摄像头权限true定位权限false麦克风权限false"))
        assertFalse(ShadowToast.getTextOfLatestToast().contains("null"))
    }
}
