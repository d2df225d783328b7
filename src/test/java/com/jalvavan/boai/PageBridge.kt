package com.jalvavan.boai

import android.content.Intent
import app.config.AppConfig
import com.jalvavan.boai.ui.activity.CordovaWebViewActivity
import org.apache.cordova.CordovaActivity
import org.apache.cordova.CordovaBridge
import org.apache.cordova.CordovaPlugin
import org.apache.cordova.CordovaWebView
import org.apache.cordova.engine.SystemWebViewEngine
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLooper
import android.os.SystemClock
import com.luck.picture.lib.utils.DoubleUtils

/**
 * Plays the web page: starts CordovaWebViewActivity on the home URL, takes the bridge secret as
 * cordova.js does (prompt "gap_init:"), calls plugins with jsExec and reads the answers the bridge
 * hands back (jsRetrieveJsMessages).
 */
class PageBridge(val controller: ActivityController<CordovaWebViewActivity> =
                     Robolectric.buildActivity(CordovaWebViewActivity::class.java,
                         Intent().putExtra("url", AppConfig.getHomeUrl())).setup()) {

    /**
     * ok is true for an 'S' message. json throws when the payload is not a JSON object.
     */
    class Answer(val ok: Boolean, val payload: String) {
        val json: JSONObject get() = JSONObject(payload)
        val data: Any? get() = json.opt("data")
        val msg: String get() = json.optString("msg")
        override fun toString() = (if (ok) "ok " else "fail ") + payload
    }

    val activity: CordovaWebViewActivity = controller.get()
    /**
     * appView is a CordovaActivity field, read by reflection so calls reach the same plugin
     * manager as the page.
     */
    private val appView = CordovaActivity::class.java.getDeclaredField("appView").apply { isAccessible = true }
        .get(activity) as CordovaWebView
    private val bridge: CordovaBridge
    private val secret: Int
    private var nextId = 0
    private val answers = HashMap<String, MutableList<Answer>>()

    init {
        // The engine keeps its bridge private. Reflection reaches it to make the page's prompt
        // calls.
        bridge = SystemWebViewEngine::class.java.getDeclaredField("bridge").apply { isAccessible = true }
            .get(appView.engine) as CordovaBridge
        // Bridge mode 0 leaves the messages queued until the page asks for them.
        secret = bridge.promptOnJsPrompt(AppConfig.getHomeUrl(), "", "gap_init:0").toInt()
    }

    /** The page's plugin, loaded as a first call loads it. */
    fun plugin(service: String): CordovaPlugin = appView.pluginManager.getPlugin(service)

    /** Whether a page from the origin gets the bridge, as cordova.js asks for it (prompt "gap_init:"). */
    fun opensBridgeFor(origin: String) = bridge.promptOnJsPrompt(origin, "", "gap_init:0") != ""

    /** cordova.exec(service, action, [args]): returns the callback id. */
    fun exec(service: String, action: String, vararg args: Any): String {
        // Ids are the service plus a counter, for example "Basics1", unique within one bridge.
        val callbackId = service + (++nextId)
        read(bridge.jsExec(secret, service, action, callbackId, JSONArray(args.toList()).toString()))
        return callbackId
    }

    /** The answers the page has got for the call so far, after the main thread has done its work. */
    fun answers(callbackId: String): List<Answer> {
        // Plugin results posted to the main thread run before the queue is read.
        ShadowLooper.idleMainLooper()
        read(bridge.jsRetrieveJsMessages(secret, false))
        return answers[callbackId].orEmpty()
    }

    /** The first answer to the call, waiting up to a few seconds for work on other threads. */
    fun answer(callbackId: String): Answer? {
        // 100 tries, 50 ms apart, about 5 s in all. Returns null when nothing arrives.
        repeat(100) {
            answers(callbackId).firstOrNull()?.let { return it }
            Thread.sleep(50)
        }
        return null
    }

    /** One call and its first answer. */
    fun call(service: String, action: String, vararg args: Any): Answer? = answer(exec(service, action, *args))

    /** Messages are "<length> <message>"; a plugin result is "S|F <keep> <status> <callbackId> <payload>". */
    private fun read(encoded: String?) {
        // A null queue means there are no messages.
        var rest = encoded ?: return
        while (rest.isNotEmpty()) {
            val space = rest.indexOf(' ')
            // The length counts characters of the message, so "5 hello" yields "hello" and the
            // rest continues after it.
            val length = rest.substring(0, space).toInt()
            val message = rest.substring(space + 1, space + 1 + length)
            rest = rest.substring(space + 1 + length)
            // Only plugin results match, and other messages are skipped. Group 1 is S or F, group
            // 2 the status, group 3 the callback id.
            val match = Regex("^([SF])\\d(\\d+) (\\S+) (.*)$", RegexOption.DOT_MATCHES_ALL).find(message) ?: continue
            // A payload starting with 's' is a string result, and the prefix is dropped, so "sOK"
            // gives "OK".
            val payload = match.groupValues[4]
            // Answers are kept in arrival order per callback id, so a kept callback can collect
            // several.
            answers.getOrPut(match.groupValues[3]) { ArrayList() }
                .add(Answer(match.groupValues[1] == "S", if (payload.startsWith("s")) payload.substring(1) else payload))
        }
    }
}

/** PictureSelector ignores a second call within 600 ms of its clock, which each test starts again. */
fun allowNextPick() = DoubleUtils::class.java.getDeclaredField("lastClickTime").apply { isAccessible = true }
    .setLong(null, SystemClock.elapsedRealtime() - 1000)
