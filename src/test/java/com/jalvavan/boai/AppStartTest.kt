/*
 * Checks the app's start under Robolectric. One test asserts what the Application does on
 * creation, including a local HTTP server on port 8080. The other follows the launcher activity to
 * the web page host.
 */
package com.jalvavan.boai

import android.app.Activity
import app.config.AppConfig
import com.iflytek.cloud.SpeechUtility
import com.jalvavan.boai.application.BoxApplication
import com.jalvavan.boai.ui.activity.CordovaWebViewActivity
import org.apache.cordova.extension.InitUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.net.HttpURLConnection
import java.net.URL

@RunWith(RobolectricTestRunner::class)
class AppStartTest {

    /** Job 1: the app records its package, creates the speech utility and serves HTTP on port 8080. */
    @Test
    fun appStartServesOnPort8080() {
        val app = RuntimeEnvironment.getApplication() as BoxApplication
        assertEquals(app.packageName, InitUtil.packageName)
        assertNotNull(SpeechUtility.getUtility())
        // code stays -1 until a connection answers; up to 50 tries, 100 ms apart, give the server
        // about five seconds to start listening.
        var code = -1
        for (attempt in 1..50) {
            try {
                val connection = URL("http://127.0.0.1:8080/").openConnection() as HttpURLConnection
                connection.connectTimeout = 1000
                code = connection.responseCode
                break
            } catch (e: java.io.IOException) {
                Thread.sleep(100)
            }
        }
        // Any status from 100 to 599 passes, since the test only checks that the server answers,
        // not what it answers.
        assertTrue("no HTTP answer on 8080", code in 100..599)
    }

    /** Job 2: the launcher opens the web page host on the home URL and closes. */
    @Suppress("UNCHECKED_CAST")
    @Test
    fun launcherOpensHomePageAndCloses() {
        val app = RuntimeEnvironment.getApplication()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        // The launcher class is read from the manifest's launch intent, so the test names no
        // splash class itself.
        val splashClass = Class.forName(launch.component!!.className) as Class<Activity>
        val splash = Robolectric.buildActivity(splashClass, launch).setup().get()
        val next = shadowOf(splash).nextStartedActivity
        assertEquals(CordovaWebViewActivity::class.java.name, next.component!!.className)
        assertEquals(AppConfig.getHomeUrl(), next.getStringExtra("url"))
        assertTrue(splash.isFinishing)
    }
}
