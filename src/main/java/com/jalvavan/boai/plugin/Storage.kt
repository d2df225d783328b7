/*
 * Exposes a key/value store to the web page through Cordova. execute routes four action names to
 * handlers that read, write, remove or clear entries through PrefsHelper. Each handler answers the
 * callback once, with a JSON envelope: wrapData builds code, msg and data under the success code,
 * and wrapFailData builds code and msg under the fail code. Exceptions from a handler, such as a
 * first argument that is not a JSON object, are caught in execute and sent as a failure carrying
 * the exception text.
 */
package com.jalvavan.boai.plugin

import app.config.AppConfig
import app.media.Logger
import app.media.PrefsHelper
import com.jalvavan.boai.ui.activity.CordovaWebViewActivity
import androidx.appcompat.app.AppCompatActivity as RxFragmentActivity
import org.apache.cordova.CallbackContext
import org.apache.cordova.CordovaArgs
import org.apache.cordova.CordovaPlugin
import org.json.JSONObject
import java.util.LinkedHashMap

class Storage : CordovaPlugin() {

    /**
     * Assigned in pluginInitialize from the host activity; as a lateinit it must not be read
     * before that call.
     */
    private lateinit var webActivity: CordovaWebViewActivity

    override fun execute(action: String, args: CordovaArgs, callbackContext: CallbackContext): Boolean {
        val act = cordova.activity
        // Every handler returns true, and so does the catch branch, so only the else branch lets
        // the base class decide the return value.
        return try {
            when (action) {
                "clearStorage" -> {
                    clearStorage(args, act, callbackContext, action)
                }
                "getStorage" -> {
                    getStorage(args, act, callbackContext, action)
                }
                "removeStorage" -> {
                    removeStorage(args, act, callbackContext, action)
                }
                "setStorage" -> {
                    setStorage(args, act, callbackContext, action)
                }
                else -> {
                    handleActionFail(action, "miss", callbackContext)
                    // The error callback has already been sent at this point; the base class then
                    // supplies the return value for the unknown action.
                    super.execute(action, args, callbackContext)
                }
            }
        } catch (e: Exception) {
            handleActionFail(action, e.toString(), callbackContext)
            true
        }
    }

    override fun pluginInitialize() {
        super.pluginInitialize()
        // The cast throws if the plugin is hosted by any activity other than
        // CordovaWebViewActivity.
        webActivity = cordova.activity as CordovaWebViewActivity
    }

    /**
     * 清除本地数据缓存
     */
    private fun clearStorage(args: CordovaArgs, activity: RxFragmentActivity, context: CallbackContext, action: String): Boolean {
        // Only an exact true counts as success; any other result sends the fail envelope instead.
        if (PrefsHelper.clearAll() == true) {
            // Success carries an empty string as data, giving {code, msg:"success", data:""}.
            val data = wrapData("")
            Logger.logDebugByTag(Storage::class.java.simpleName + "-" + action, data.toString())
            context.success(data)
        } else {
            handleActionFail(action, "IO错误异常", context)
        }
        return true
    }

    /**
     * 从本地缓存中获取指定 key 对应的内容
     */
    private fun getStorage(args: CordovaArgs, activity: RxFragmentActivity, context: CallbackContext, action: String): Boolean {
        val arg0 = args.getJSONObject(0)
        // optString returns an empty string when "key" is absent, so a missing key still reaches
        // PrefsHelper as "".
        val key = arg0.optString("key")
        val data = PrefsHelper.getString(key)
        // The value is nested one level deeper than in setStorage: the caller receives {code, msg,
        // data:{data:value}}.
        val response = wrapData(JSONObject().put("data", data))
        Logger.logDebugByTag(Storage::class.java.simpleName + "-" + action, response.toString())
        context.success(response)
        return true
    }

    /**
     * 返回失败结果
     *
     * @param action String
     * @param data String
     * @param context CallbackContext
     */
    private fun handleActionFail(action: String, data: String, context: CallbackContext) {
        // The message joins the action and the reason, for example "setStorage:fail IO错误异常" or
        // "foo:fail miss" for an unknown action.
        context.error(wrapFailData("$action:fail $data"))
    }

    /**
     * 从本地缓存中移除指定 key
     */
    private fun removeStorage(args: CordovaArgs, activity: RxFragmentActivity, context: CallbackContext, action: String): Boolean {
        val arg0 = args.getJSONObject(0)
        val key = arg0.optString("key")
        // On success the removed key itself is echoed back as data.
        if (PrefsHelper.removeKey(key) == true) {
            val data = wrapData(key)
            Logger.logDebugByTag(Storage::class.java.simpleName + "-" + action, data.toString())
            context.success(data)
        } else {
            handleActionFail(action, "IO错误异常", context)
        }
        return true
    }

    /**
     * 将数据存储在本地缓存中指定的 key 中
     */
    private fun setStorage(args: CordovaArgs, activity: RxFragmentActivity, context: CallbackContext, action: String): Boolean {
        val arg0 = args.getJSONObject(0)
        val key = arg0.optString("key")
        // A missing "data" field is stored as the empty string returned by optString.
        val data = arg0.optString("data")
        if (PrefsHelper.putString(key, data) == true) {
            // Echoes the stored string back unwrapped, unlike getStorage, which nests its result.
            val response = wrapData(data)
            Logger.logDebugByTag(Storage::class.java.simpleName + "-" + action, response.toString())
            context.success(response)
        } else {
            handleActionFail(action, "IO错误异常", context)
        }
        return true
    }

    /**
     * 包装返回数据
     *
     * @param data String
     * @return JSONObject
     */
    private fun wrapData(data: String): JSONObject {
        // The LinkedHashMap fixes the insertion order as code, msg, data before the map is copied
        // into the JSONObject.
        return JSONObject(LinkedHashMap<String, Any?>().apply {
            put("code", AppConfig.getSuccessCode())
            put("msg", "success")
            put("data", data)
        })
    }

    /**
     * 包装失败返回数据
     *
     * @param data String
     * @return JSONObject
     */
    private fun wrapFailData(data: String): JSONObject {
        // Failure envelopes have no data key; the reason travels in msg.
        return JSONObject(LinkedHashMap<String, Any?>().apply {
            put("code", AppConfig.getFailCode())
            put("msg", data)
        })
    }

    /**
     * 包装返回数据
     *
     * @param data JSONObject
     * @return JSONObject
     */
    private fun wrapData(data: JSONObject): JSONObject {
        // Same envelope as the String overload, but data holds a nested object rather than text.
        return JSONObject(LinkedHashMap<String, Any?>().apply {
            put("code", AppConfig.getSuccessCode())
            put("msg", "success")
            put("data", data)
        })
    }

}
