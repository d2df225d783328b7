/*
 * Drives the Basics and Events plugins through PageBridge as a page would. Each test starts the
 * web page host on the home URL, sends cordova.exec calls, and checks preferences, started
 * intents, dialogs, the status bar or the answer. One test works on BoxApplication's activity list
 * directly to pin down what finishActivitiesFrom closes.
 */
package com.jalvavan.boai.plugin

import android.app.Activity
import android.app.ProgressDialog
import android.content.Intent
import androidx.core.content.ContextCompat
import app.media.PrefsHelper
import com.jalvavan.boai.PageBridge
import com.jalvavan.boai.R
import com.jalvavan.boai.application.BoxApplication
import com.jalvavan.boai.ui.activity.CordovaWebViewActivity
import com.jalvavan.boai.ui.activity.CustomWebViewActivity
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
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class BasicsPluginTest {

    @Test
    fun setConfigKeepsTheBranch() {
        // No answer is read; only the preference stored under branch is checked.
        PageBridge().exec("Basics", "setConfig", JSONObject().put("branch", "release-2"))
        assertEquals("release-2", PrefsHelper.getString("branch"))
    }

    @Test
    fun navigationStartsTheRightActivity() {
        val page = PageBridge()
        val activity = shadowOf(page.activity)
        page.exec("Basics", "navigateTo", JSONObject().put("url", "https://web.example/app/b.html"))
        // nextStartedActivity hands out started intents in order, so each check reads the one the
        // previous exec started.
        var intent = activity.nextStartedActivity
        assertEquals(CordovaWebViewActivity::class.java.name, intent.component!!.className)
        assertEquals("https://web.example/app/b.html", intent.getStringExtra("url"))
        page.exec("Basics", "navigateToWebview", JSONObject().put("url", "https://other.example/"))
        intent = activity.nextStartedActivity
        assertEquals(CustomWebViewActivity::class.java.name, intent.component!!.className)
        assertEquals("https://other.example/", intent.getStringExtra("url"))
        page.exec("Basics", "openBrowser", JSONObject().put("url", "https://other.example/x"))
        intent = activity.nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("https://other.example/x", intent.dataString)
    }

    @Test
    fun navigateBackFinishesTheNewestPages() {
        val first = PageBridge()
        first.exec("Basics", "navigateTo", JSONObject().put("url", "https://web.example/app/b.html"))
        // The second page is built from the intent the first page started, so the two form a real
        // stack of pages.
        val second = PageBridge(Robolectric.buildActivity(CordovaWebViewActivity::class.java,
            shadowOf(first.activity).nextStartedActivity).setup())
        second.exec("Basics", "navigateBack", JSONObject().put("delta", 1))
        // delta 1 closes only the newest page.
        assertTrue(second.activity.isFinishing)
        assertFalse(first.activity.isFinishing)
        // Destroying the second page leaves the first in front before back is pressed.
        second.controller.pause().stop().destroy()
        // Back on the first page again asks, then closes the app.
        first.activity.onBackPressed()
        ShadowLooper.idleMainLooper()
        // The first back press only shows a toast and keeps the page open; the second press
        // finishes it.
        assertEquals("再按一次退出应用", ShadowToast.getTextOfLatestToast())
        first.activity.onBackPressed()
        assertTrue(first.activity.isFinishing)
    }

    @Test
    fun finishActivitiesFromKeepsTheFirst() {
        val app = RuntimeEnvironment.getApplication() as BoxApplication
        val stack = (0 until 5).map { Robolectric.buildActivity(Activity::class.java).create().get() }
        stack.forEach { app.addActivity(it) }
        // With five activities: 0 finishes none, 2 finishes indexes 3 and 4, and 9, past the end,
        // finishes every one but the first.
        app.finishActivitiesFrom(0)
        assertTrue(stack.none { it.isFinishing })
        app.finishActivitiesFrom(2)
        assertEquals(listOf(false, false, false, true, true), stack.map { it.isFinishing })
        app.finishActivitiesFrom(9)
        assertEquals(listOf(false, true, true, true, true), stack.map { it.isFinishing })

        // single is the same application object as app. Clearing its list leaves one activity, and
        // then nothing closes, even for an index past the end.
        val single = RuntimeEnvironment.getApplication() as BoxApplication
        single.activities.clear()
        val only = Robolectric.buildActivity(Activity::class.java).create().get()
        single.addActivity(only)
        single.finishActivitiesFrom(3)
        assertFalse(only.isFinishing)
    }

    @Test
    fun screenAnimationShowsAndDismissesTheLoadingDialog() {
        val page = PageBridge()
        // Cordova's load-timeout error dialog (20 s after an earlier page) may come last, so take the loading dialog by type.
        val loading = { ShadowDialog.getShownDialogs().filterIsInstance<ProgressDialog>().last() }
        // last() needs a loading dialog already shown when the page is set up. Closing hides it
        // and opening shows it again.
        page.exec("Basics", "closeScreenAnimation")
        assertFalse(loading().isShowing)
        page.exec("Basics", "openScreenAnimation")
        assertTrue(loading().isShowing)
    }

    @Test
    fun statusBarStyleAppliesTheBarColour() {
        val page = PageBridge()
        page.exec("Basics", "setStatusBarStyle", JSONObject().put("theme", "light"))
        // The light theme sets bar_dark and the dark theme sets bar_light, so the bar colour is
        // the opposite of the theme name.
        assertEquals(ContextCompat.getColor(page.activity, R.color.bar_dark), page.activity.window.statusBarColor)
        page.exec("Basics", "setStatusBarStyle", JSONObject().put("theme", "dark"))
        assertEquals(ContextCompat.getColor(page.activity, R.color.bar_light), page.activity.window.statusBarColor)
    }

    @Test
    fun unknownActionAnswersMissAndEventsAnswersNothing() {
        val page = PageBridge()
        // An unknown Basics action fails with code -1 and the message action:fail miss.
        val miss = page.call("Basics", "jump", JSONObject())!!
        assertEquals(-1, miss.json.getInt("code"))
        assertEquals("jump:fail miss", miss.msg)
        // Events answers getSystemInfo with nothing, while other Events actions still get the miss
        // failure.
        assertTrue(page.answers(page.exec("Events", "getSystemInfo")).isEmpty())
        assertEquals("other:fail miss", page.call("Events", "other")!!.msg)
    }
}
