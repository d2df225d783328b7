package com.jalvavan.boai.plugin

import com.jalvavan.boai.PageBridge
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StoragePluginTest {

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
        val noArgs = page.call("Storage", "setStorage")!!
        assertFalse(noArgs.ok)
        assertEquals(-1, noArgs.json.getInt("code"))
        assertTrue(noArgs.msg, noArgs.msg.startsWith("setStorage:fail org.json.JSONException"))
        assertEquals("drop:fail miss", page.call("Storage", "drop", JSONObject())!!.msg)
    }
}
