/*
 * Cordova plugin entry point for system events, with the same reply format as Device.
 * getSystemInfo is accepted and reported as handled, but nothing is sent on its callback. Any
 * other action gets a "<action>:fail miss" error and is then passed to the base class. An
 * exception is reported as "<action>:fail <exception text>".
 */
package com.jalvavan.boai.plugin

import com.jalvavan.boai.ui.activity.CordovaWebViewActivity

import app.config.AppConfig

import org.apache.cordova.CallbackContext
import org.apache.cordova.CordovaArgs
import org.apache.cordova.CordovaPlugin
import org.json.JSONObject

/**
 * 系统事件插件入口
 */
class Events : CordovaPlugin() {

    private lateinit var webActivity: CordovaWebViewActivity

    override fun pluginInitialize() {
        super.pluginInitialize()
        // The cast throws ClassCastException if the hosting activity is not a
        // CordovaWebViewActivity.
        webActivity = cordova.activity as CordovaWebViewActivity
    }

    override fun execute(
        action: String,
        args: CordovaArgs,
        callbackContext: CallbackContext
    ): Boolean {
        try {
            when (action) {
                "getSystemInfo" -> {
                    // Returns handled without calling success or error on the callback.
                    return true
                }
            }
            handleActionFail(action, "miss", callbackContext)
            return super.execute(action, args, callbackContext)
        } catch (e: Exception) {
            handleActionFail(action, e.toString(), callbackContext)
        }
        return true
    }

    private fun handleActionFail(action: String, errMsg: String, context: CallbackContext) {
        // The message format is "<action>:fail <reason>". For example, action "foo" gives
        // "foo:fail miss".
        context.error(wrapFailData("${action}:fail $errMsg"))
    }

    override fun shouldAllowBridgeAccess(url: String?): Boolean? {
        return super.shouldAllowBridgeAccess(url)
    }

    private fun wrapFailData(errMsg: String?): JSONObject {
        return JSONObject(mapOf("code" to AppConfig.getFailCode(), "msg" to errMsg))
    }

}
