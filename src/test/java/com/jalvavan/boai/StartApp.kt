package com.jalvavan.boai

import android.content.Intent
import com.jalvavan.boai.ui.activity.CordovaWebViewActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/**
 * The app's start under Robolectric (README): creates the app from the manifest, starts the launcher
 * activity from its MAIN/LAUNCHER intent, follows it to the web page host and prints what is in front.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {

    @Test
    fun start() {
        val app = org.robolectric.RuntimeEnvironment.getApplication()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        // setup() runs create, start and resume, so the launcher has already started its next
        // activity.
        val splash = Robolectric.buildActivity(Class.forName(launch.component!!.className) as Class<android.app.Activity>, launch).setup().get()
        val next: Intent = shadowOf(splash).nextStartedActivity
        // The host is started from the launcher's own intent, extras included.
        val host = Robolectric.buildActivity(CordovaWebViewActivity::class.java, next).setup().get()
        // Runs posted main-thread work, such as the page load, before the WebView is read.
        ShadowLooper.idleMainLooper()
        println("Activity in front: " + host.javaClass.name)
        // The WebView is expected as the first child of flWeb.
        println("URL loaded: " + shadowOf(host.findViewById<android.widget.FrameLayout>(R.id.flWeb).getChildAt(0) as android.webkit.WebView).lastLoadedUrl)
    }
}
