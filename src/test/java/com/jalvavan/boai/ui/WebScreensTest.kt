/*
 * Covers the Cordova web host reached through PageBridge and the in-app browser
 * CustomWebViewActivity. The host tests read the WebView held as the first child of flWeb and
 * drive it through Robolectric's WebView shadow. They check the loaded URL, the registered
 * plugins, the user-agent suffix, back handling against a pushed history, the bridge's origin
 * check and which local paths shouldInterceptRequest serves. The browser tests check title
 * handling in the NavBarView above its web view and the "Android" JavaScript interface's
 * callNative.
 */
package com.jalvavan.boai.ui

import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.webkit.WebView
import android.widget.FrameLayout
import com.jalvavan.boai.PageBridge
import com.jalvavan.boai.R
import com.jalvavan.boai.ui.activity.CustomWebViewActivity
import com.owulia.wowcool.ui.widget.NavBarView
import org.apache.cordova.CordovaActivity
import org.apache.cordova.CordovaWebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class WebScreensTest {

    @Test
    fun webHostLoadsTheUrlWithThePluginsAndTheAppsUserAgent() {
        val page = PageBridge()
        val web = page.activity.findViewById<FrameLayout>(R.id.flWeb).getChildAt(0) as WebView
        assertEquals("https://web.example/app/index.html", shadowOf(web).lastLoadedUrl)
        // appView is a field of CordovaActivity that is not visible here, so it is read by
        // reflection to reach its plugin manager.
        val appView = CordovaActivity::class.java.getDeclaredField("appView").apply { isAccessible = true }.get(page.activity) as CordovaWebView
        listOf("Basics", "Device", "Events", "File", "Location", "Media", "Network", "Storage", "SystemInfo")
            .forEach { assertNotNull(it, appView.pluginManager.getPlugin(it)) }
        // The latest dialog is expected to be showing right after the page is set up.
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        assertTrue(web.settings.userAgentString.endsWith(
            " app-name/Boai os-name/android device-model/${Build.MODEL} terminal-type/mobile HornApp"))
    }

    @Test
    fun backGoesBackThenAsksTwiceWithinTwoSeconds() {
        val page = PageBridge()
        val web = page.activity.findViewById<FrameLayout>(R.id.flWeb).getChildAt(0) as WebView
        // The page's own navigation, as the web view records it.
        shadowOf(web).pushEntryToHistory("https://web.example/app/index.html")
        shadowOf(web).pushEntryToHistory("https://web.example/app/detail.html")
        // With two history entries, Back goes back inside the web view instead of prompting to
        // exit.
        page.activity.onBackPressed()
        assertEquals("https://web.example/app/index.html", web.url)
        // At the first page, Back only shows the exit prompt toast.
        page.activity.onBackPressed()
        ShadowLooper.idleMainLooper()
        assertEquals("再按一次退出应用", ShadowToast.getTextOfLatestToast())
        // Moving lastBackPressTime 2.5 s into the past puts the next Back outside the two-second
        // window, so it prompts again. Only the Back right after it, inside the window, finishes.
        page.activity.lastBackPressTime -= 2500
        page.activity.onBackPressed()
        assertFalse("a second Back after 2 s asks again", page.activity.isFinishing)
        page.activity.onBackPressed()
        assertTrue(page.activity.isFinishing)
    }

    @Test
    fun backOnALaterPageGoesBackThenClosesIt() {
        val first = PageBridge()
        // A second PageBridge gives a later page. Back at its first history entry finishes that
        // activity alone and leaves the first page open.
        val later = PageBridge()
        val web = later.activity.findViewById<FrameLayout>(R.id.flWeb).getChildAt(0) as WebView
        shadowOf(web).pushEntryToHistory("https://web.example/app/b.html")
        shadowOf(web).pushEntryToHistory("https://web.example/app/c.html")
        later.activity.onBackPressed()
        assertEquals("https://web.example/app/b.html", web.url)
        later.activity.onBackPressed()
        assertTrue(later.activity.isFinishing)
        assertFalse(first.activity.isFinishing)
    }

    @Test
    fun onlyTheAppsOriginsGetTheBridge() {
        val page = PageBridge()
        listOf("Basics", "Device", "Events", "File", "Location", "Media", "Network", "Storage", "SystemInfo").forEach { page.plugin(it) }
        // Only the app's own web origin opens the bridge; another host is refused.
        assertFalse(page.opensBridgeFor("https://other.example/"))
        assertTrue(page.opensBridgeFor("https://web.example/app/index.html"))
    }

    @Test
    fun localUrlsServeSharedStorageFilesOnly() {
        val page = PageBridge()
        val web = page.activity.findViewById<FrameLayout>(R.id.flWeb).getChildAt(0) as WebView
        val client = shadowOf(web).webViewClient
        val shared = File(page.activity.getExternalFilesDir(null), "p.jpg").apply { writeText("jpg") }
        assertEquals("jpg", client.shouldInterceptRequest(web, "http://localhost/" + shared.absolutePath)!!.data.reader().readText())
        val private = File(page.activity.filesDir, "p.jpg").apply { writeText("jpg") }
        // The same file name under filesDir answers null, so the web view loads the request
        // itself.
        assertNull(client.shouldInterceptRequest(web, "http://localhost/" + private.absolutePath))
    }

    private fun browser(url: String) = Robolectric.buildActivity(CustomWebViewActivity::class.java,
        Intent().putExtra("url", url)).setup().get()

    private fun bar(activity: CustomWebViewActivity) =
        activity.findViewById<WebView>(R.id.webView).let { (it.parent as android.view.ViewGroup).getChildAt(0) as NavBarView }

    @Test
    fun inAppBrowserTitlesAndGoesBack() {
        val activity = browser("https://other.example/a")
        val web = activity.findViewById<WebView>(R.id.webView)
        assertEquals("https://other.example/a", shadowOf(web).lastLoadedUrl)
        val chrome = shadowOf(web).webChromeClient
        chrome.onReceivedTitle(web, "Docs")
        assertEquals("Docs", bar(activity).titleView.text.toString())
        // A received title shows in the bar in a colour other than white.
        assertNotEquals(Color.WHITE, bar(activity).titleView.currentTextColor)
        // A title equal to the loaded URL is shown as empty text.
        chrome.onReceivedTitle(web, "https://other.example/a")
        assertEquals("", bar(activity).titleView.text.toString())
        shadowOf(web).pushEntryToHistory("https://other.example/a")
        shadowOf(web).pushEntryToHistory("https://other.example/b")
        // While there is history, the bar's left button goes back without finishing the activity.
        bar(activity).leftButton.performClick()
        assertEquals("https://other.example/a", web.url)
        assertFalse(activity.isFinishing)
    }

    @Test
    fun nativeBackFromThePageClosesAndOtherTextIsIgnored() {
        val activity = browser("https://other.example/a")
        val bridge = shadowOf(activity.findViewById<WebView>(R.id.webView)).getJavascriptInterface("Android")
        // callNative is reached by reflection on the object registered under the "Android"
        // interface name.
        val callNative = bridge.javaClass.getMethod("callNative", String::class.java).apply { isAccessible = true }
        // Text that is not JSON, and nativeBack false, both leave the activity open; only
        // nativeBack true finishes it.
        callNative.invoke(bridge, "not json at all")
        callNative.invoke(bridge, """{"nativeBack":false}""")
        assertFalse(activity.isFinishing)
        callNative.invoke(bridge, """{"nativeBack":true}""")
        assertTrue(activity.isFinishing)
    }
}
