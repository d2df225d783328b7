/*
 * Calls the SystemInfo plugin through PageBridge under Robolectric and checks its answers against
 * the emulated device. It covers the Build fields, the Android id used for both identifiers,
 * permission grants mapped to "authorized" or "denied ", and the activities the plugin starts.
 * Grants and the secure setting go through Robolectric's shadows of the application. The reboot
 * test steps the main looper's clock to pin down the delay.
 */
package com.jalvavan.boai.plugin

import android.Manifest
import android.content.Intent
import android.os.Build
import android.provider.Settings
import com.jalvavan.boai.PageBridge
import com.jalvavan.boai.ui.activity.SplashActivity
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class SystemInfoPluginTest {

    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun getSystemInfoAnswersTheDevice() {
        // Setting ANDROID_ID first gives a known value to compare imei and deviceId against.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "a1b2c3")
        val data = PageBridge().call("SystemInfo", "getSystemInfo")!!.data as JSONObject
        assertEquals(Build.BRAND, data.getString("brand"))
        assertEquals(Build.MODEL, data.getString("model"))
        assertEquals("1", data.getString("version"))
        assertEquals(Build.VERSION.RELEASE, data.getString("system"))
        assertEquals("android", data.getString("platform"))
        // No telephony device id here, so imei falls back to the Android id.
        assertEquals("a1b2c3", data.getString("imei"))
        assertEquals("a1b2c3", data.getString("deviceId"))
        assertTrue(data.has("mac"))
    }

    @Test
    fun authorizeSettingFollowsTheGrants() {
        // Only camera and microphone are granted, so every other entry must read "denied ",
        // trailing space included.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        val data = PageBridge().call("SystemInfo", "getAppAuthorizeSetting")!!.data as JSONObject
        assertEquals("authorized", data.getString("camer"))
        assertEquals("authorized", data.getString("microphone"))
        assertEquals("denied ", data.getString("location"))
        assertEquals("denied ", data.getString("calendar"))
        assertEquals("denied ", data.getString("notification"))
    }

    @Test
    fun openAppAuthorizeSettingOpensTheAppsPage() {
        // exec fires the call without reading an answer; the result is the activity started on the
        // application.
        PageBridge().exec("SystemInfo", "openAppAuthorizeSetting")
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.action)
        assertEquals("package:" + app.packageName, intent.dataString)
    }

    @Test
    fun rebootRelaunchesAfterOneSecond() {
        val page = PageBridge()
        page.exec("SystemInfo", "reboot")
        // After 900 ms the delay has not run out, so nothing has started yet. The next 200 ms
        // bring the clock to 1100 ms and the relaunch fires.
        ShadowLooper.idleMainLooper(900, TimeUnit.MILLISECONDS)
        assertEquals(null, shadowOf(page.activity).peekNextStartedActivity())
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS)
        val intent = shadowOf(page.activity).nextStartedActivity
        assertEquals(SplashActivity::class.java.name, intent.component!!.className)
        // The clear-task flag makes the splash screen start a fresh task instead of stacking on
        // the old page.
        assertTrue(intent.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)
    }
}
