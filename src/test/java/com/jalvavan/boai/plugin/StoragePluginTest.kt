/*
 * Drives the Storage plugin through PageBridge calls. Values set under a key read back; remove and
 * clear make later reads answer an empty string; malformed calls fail with code -1 and a message.
 * The last test nulls BoxApplication's static instance by reflection, checks that PrefsHelper then
 * reads empty and writes nothing, and restores the instance.
 */
package com.jalvavan.boai.plugin

import app.media.PrefsHelper
import com.jalvavan.boai.PageBridge
import com.jalvavan.boai.application.BoxApplication
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StoragePluginTest {

    /**
     * Unwraps the "data" string inside the answer's data object, so an unset or removed key
     * compares as "" rather than null.
     */
    private fun read(page: PageBridge, key: String) =
        (page.call("Storage", "getStorage", JSONObject().put("key", key))!!.data as JSONObject).getString("data")

    @Test
    fun setGetRemoveAndClear() {
        val page = PageBridge()
        val set = page.call("Storage", "setStorage", JSONObject().put("key", "token").put("data", "abc"))!!
        assertEquals(0, set.json.getInt("code"))
        assertEquals("abc", read(page, "token"))
        assertEquals("token", page.call("Storage", "removeStorage", JSONObject().put("key", "token"))!!.data)
        assertEquals("", read(page, "token"))
        page.call("Storage", "setStorage", JSONObject().put("key", "a").put("data", "1"))
        assertTrue(page.call("Storage", "clearStorage", JSONObject())!!.ok)
        assertEquals("", read(page, "a"))
    }

    @Test
    fun missingKeyReadsEmptyAndBadCallsFail() {
        val page = PageBridge()
        assertEquals("", read(page, "never-set"))
        // With no argument object, setStorage fails when reading its JSON. The message is the
        // method name, ":fail" and the JSONException class.
        val noArgs = page.call("Storage", "setStorage")!!
        assertFalse(noArgs.ok)
        assertEquals(-1, noArgs.json.getInt("code"))
        assertTrue(noArgs.msg, noArgs.msg.startsWith("setStorage:fail org.json.JSONException"))
        // An unknown action answers "<action>:fail miss".
        assertEquals("drop:fail miss", page.call("Storage", "drop", JSONObject())!!.msg)
    }

    @Test
    fun prefsReadEmptyAndWriteNothingWithoutTheApplication() {
        val field = BoxApplication::class.java.getDeclaredField("instance").apply { isAccessible = true }
        val app = field.get(null)
        field.set(null, null)
        try {
            assertNull(PrefsHelper.putString("k", "v"))
            assertEquals("", PrefsHelper.getString("k"))
            assertNull(PrefsHelper.removeKey("k"))
            assertNull(PrefsHelper.clearAll())
        } finally {
            // The finally block puts the original instance back, so later tests in the same JVM
            // still see the application.
            field.set(null, app)
        }
    }
}
