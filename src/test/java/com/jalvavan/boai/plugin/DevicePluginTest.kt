/*
 * Drives the Device plugin through PageBridge and checks its work on Robolectric's shadows. It
 * covers vibration patterns, dial, SMS and contact intents, the clipboard, contact picking,
 * calendar events and reminders, permission requests, the scanner launch, and leaving the
 * EventBus. TableProvider plays the contacts and calendar providers and is registered before the
 * page makes its calls. Answers that come after an activity result or from other threads are read
 * with page.answer, which waits.
 */
package com.jalvavan.boai.plugin

import android.Manifest
import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.content.ContentValues
import android.content.Intent
import android.net.Uri
import android.os.Vibrator
import android.provider.ContactsContract
import com.jalvavan.boai.PageBridge
import com.jalvavan.boai.TableProvider
import com.jalvavan.boai.ui.activity.QrScanActivity
import org.greenrobot.eventbus.EventBus
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class DevicePluginTest {

    private val app = RuntimeEnvironment.getApplication()

    /**
     * Toasts are posted to the main looper, so it is idled before the latest one is read.
     */
    private fun latestToast(): String? {
        ShadowLooper.idleMainLooper()
        return ShadowToast.getTextOfLatestToast()
    }

    @Test
    fun vibrateShortUsesTheTypesPattern() {
        val page = PageBridge()
        val vibrator = shadowOf(app.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator)
        page.exec("Device", "vibrateShort", JSONObject().put("type", "light"))
        // type light maps to four 300 ms steps; any unknown type falls back to four 15 ms steps.
        assertArrayEquals(longArrayOf(300, 300, 300, 300), vibrator.pattern)
        page.exec("Device", "vibrateShort", JSONObject().put("type", "other"))
        assertArrayEquals(longArrayOf(15, 15, 15, 15), vibrator.pattern)
    }

    @Test
    fun phoneAppsOpenOnTheirIntents() {
        val page = PageBridge()
        val activity = shadowOf(page.activity)
        // makePhoneCall opens the dialer with ACTION_DIAL, which needs no call permission.
        page.exec("Device", "makePhoneCall", JSONObject().put("phoneNumber", "10086"))
        var intent = activity.nextStartedActivity
        assertEquals(Intent.ACTION_DIAL, intent.action)
        assertEquals("tel:10086", intent.dataString)
        // sendSms and addPhoneContact answer success once they start their intent.
        assertTrue(page.call("Device", "sendSms", JSONObject().put("phoneNumber", "10086").put("content", "hi"))!!.ok)
        intent = activity.nextStartedActivity
        assertEquals(Intent.ACTION_SENDTO, intent.action)
        assertEquals("smsto:10086", intent.dataString)
        assertEquals("hi", intent.getStringExtra("sms_body"))
        assertTrue(page.call("Device", "addPhoneContact", JSONObject().put("name", "Li").put("mobilePhoneNumber", "139"))!!.ok)
        intent = activity.nextStartedActivity
        assertEquals(Intent.ACTION_INSERT, intent.action)
        assertEquals("Li", intent.getStringExtra(ContactsContract.Intents.Insert.NAME))
        assertEquals("139", intent.getStringExtra(ContactsContract.Intents.Insert.PHONE))
    }

    @Test
    fun clipboardRoundTrip() {
        val page = PageBridge()
        val clipboard = app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // The clip is cleared, so the first read gives the empty string rather than a leftover.
        clipboard.clearPrimaryClip()
        // getClipboardData wraps the text as data.data, while setClipboardData answers with the
        // plain text.
        assertEquals("", (page.call("Device", "getClipboardData")!!.data as JSONObject).getString("data"))
        assertEquals("copied", page.call("Device", "setClipboardData", JSONObject().put("data", "copied"))!!.data)
        assertEquals("copied", (page.call("Device", "getClipboardData")!!.data as JSONObject).getString("data"))
    }

    @Test
    fun chooseContactAnswersThePickedContact() {
        // The provider is registered under the contacts authority before the page starts, and the
        // row's path matches the URI the pick result hands back.
        val contacts = Robolectric.setupContentProvider(TableProvider::class.java, "com.android.contacts")
        val picked = Uri.parse("content://com.android.contacts/data/phones/7")
        contacts.insert(picked, ContentValues().apply {
            put(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, "Wang")
            put(ContactsContract.CommonDataKinds.Phone.NUMBER, "13800000000")
        })
        val page = PageBridge()
        val id = page.exec("Device", "chooseContact")
        val request = shadowOf(page.activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_PICK, request.intent.action)
        // Answering the pick with the row's URI makes the plugin look it up and answer the number
        // and the display name.
        shadowOf(page.activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(picked))
        val data = page.answer(id)!!.data as JSONObject
        assertEquals("13800000000", data.getString("phoneNumber"))
        assertEquals("Wang", data.getString("displayName"))

        val cancelled = page.exec("Device", "chooseContact")
        shadowOf(page.activity).receiveResult(shadowOf(page.activity).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        // A cancelled pick answers fail cancel; an OK result whose URI has no row answers fail no
        // contact.
        assertEquals("chooseContact:fail cancel", page.answer(cancelled)!!.msg)
        val unknown = page.exec("Device", "chooseContact")
        shadowOf(page.activity).receiveResult(shadowOf(page.activity).nextStartedActivityForResult.intent, Activity.RESULT_OK,
            Intent().setData(Uri.parse("content://com.android.contacts/data/phones/8")))
        assertEquals("chooseContact:fail no contact", page.answer(unknown)!!.msg)
    }

    @Test
    fun addPhoneCalendarInsertsTheEventAndReminder() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR)
        val calendar = Robolectric.setupContentProvider(TableProvider::class.java, "com.android.calendar")
        val page = PageBridge()
        val event = JSONObject().put("title", "Review").put("startTime", 1586970584545L).put("description", "d").put("allDay", 1)
        // With no calendar row in the provider, the insert fails with both a toast and a fail
        // answer.
        assertEquals("addPhoneCalendar:fail 添加日历失败", page.call("Device", "addPhoneCalendar", event)!!.msg)
        assertEquals("添加日历失败", latestToast())

        // A calendar row with _id 3 makes the event use calendar_id 3.
        calendar.insert(Uri.parse("content://com.android.calendar/calendars"), ContentValues().apply { put("_id", 3) })
        assertTrue(page.call("Device", "addPhoneCalendar", event)!!.ok)
        assertEquals("添加日历成功", latestToast())
        val inserted = calendar.rows["/events"]!!.single()
        assertEquals("Review", inserted.getAsString("title"))
        assertEquals(3, inserted.getAsInteger("calendar_id"))
        // allDay 1 is stored as true, and the event takes the device's default time zone.
        assertEquals(true, inserted.getAsBoolean("allDay"))
        assertEquals(java.util.TimeZone.getDefault().id, inserted.getAsString("eventTimezone"))
        // The reminder refers to the event by the id insert returned, which is 1 for the first row
        // under /events.
        assertEquals(1L, calendar.rows["/reminders"]!!.single().getAsLong("event_id"))
    }

    @Test
    fun addPhoneCalendarAsksForThePermission() {
        val page = PageBridge()
        val id = page.exec("Device", "addPhoneCalendar", JSONObject().put("title", "t"))
        // Without the calendar grants, the plugin asks for both at once. Denying both (-1 is
        // PERMISSION_DENIED) answers fail with the permission message.
        val request = shadowOf(page.activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR), request.requestedPermissions.toList())
        page.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(-1, -1))
        assertEquals("addPhoneCalendar:fail 未打开权限", page.answer(id)!!.msg)
    }

    @Test
    fun pluginsLeaveTheEventBusWithThePage() {
        val page = PageBridge()
        val plugins = listOf(page.plugin("Device"), page.plugin("Media"))
        assertTrue(plugins.all { EventBus.getDefault().isRegistered(it) })
        // Destroying the activity must unregister both plugins from the default EventBus.
        page.controller.pause().stop().destroy()
        assertTrue(plugins.none { EventBus.getDefault().isRegistered(it) })
    }

    @Test
    fun scanCodeWithTheCameraOpensTheScanner() {
        // With CAMERA granted, scanCode starts QrScanActivity once the main looper has run.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        val page = PageBridge()
        page.exec("Device", "scanCode")
        ShadowLooper.idleMainLooper()
        assertEquals(QrScanActivity::class.java.name, shadowOf(page.activity).nextStartedActivity.component!!.className)
    }
}
