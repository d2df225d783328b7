/*
 * Cordova plugin that lets page script ask the hosting CordovaWebViewActivity to open pages, close
 * activities, recolour the status bar, show or hide a loading overlay and store a branch value.
 * execute switches on the action string and passes the first JSON argument to a private helper.
 * Each helper signals success only by returning true and sends nothing back through the callback.
 * Unknown actions and thrown exceptions are reported through callbackContext.error, using a JSON
 * payload built by wrapFailData. pluginInitialize must run before execute, because
 * setStatusBarStyle depends on the activity stored there.
 */
package com.jalvavan.boai.plugin

import android.content.Intent
import android.net.Uri
import app.config.AppConfig
import com.jalvavan.boai.application.BoxApplication
import com.jalvavan.boai.plugin.Action.ACTION_CLOSE_SCREEN_ANIMATION
import com.jalvavan.boai.plugin.Action.ACTION_NAVIGATEBACK
import com.jalvavan.boai.plugin.Action.ACTION_NAVIGATETO
import com.jalvavan.boai.plugin.Action.ACTION_NAVIGATE_TO_WEBVIEW
import com.jalvavan.boai.plugin.Action.ACTION_OPENBROWSER
import com.jalvavan.boai.plugin.Action.ACTION_OPEN_SCREEN_ANIMATION
import com.jalvavan.boai.plugin.Action.ACTION_SET_CONFIG
import com.jalvavan.boai.plugin.Action.ACTION_SET_STATUS_BAR_STYLE
import com.jalvavan.boai.ui.activity.CordovaWebViewActivity
import com.jalvavan.boai.ui.activity.CustomWebViewActivity
import androidx.appcompat.app.AppCompatActivity as RxFragmentActivity
import org.apache.cordova.CallbackContext
import org.apache.cordova.CordovaArgs
import org.apache.cordova.CordovaPlugin
import org.json.JSONObject

class Basics : CordovaPlugin() {

    /**
     * Set in pluginInitialize. The cast there throws if any other activity hosts the plugin, and
     * setStatusBarStyle uses this field only to reach the UI thread.
     */
    private lateinit var webActivity: CordovaWebViewActivity

    override fun pluginInitialize() {
        super.pluginInitialize()
        webActivity = this.cordova.activity as CordovaWebViewActivity
    }

    override fun execute(action: String, args: CordovaArgs, callbackContext: CallbackContext): Boolean {
        var result = true
        val activity = cordova.activity
        try {
            when (action) {
                // setConfig's return value is ignored, so this case falls through to the final
                // return of result, which is still true.
                ACTION_SET_CONFIG -> setConfig(args)
                ACTION_NAVIGATE_TO_WEBVIEW -> return navigateToWebview(args, activity, action, callbackContext)
                ACTION_NAVIGATETO -> return navigateTo(args, activity, action, callbackContext)
                ACTION_OPENBROWSER -> return openBrowser(args, activity, action, callbackContext)
                ACTION_NAVIGATEBACK -> return navigateBack(args, activity, action, callbackContext)
                ACTION_OPEN_SCREEN_ANIMATION -> return showLoading(activity)
                ACTION_CLOSE_SCREEN_ANIMATION -> return hideLoading(activity)
                ACTION_SET_STATUS_BAR_STYLE -> return setStatusBarStyle(args, activity)
                else -> {
                    // An unknown action is first reported as an error, then passed to
                    // CordovaPlugin.execute, whose return value becomes the result.
                    handleActionFail(action, "miss", callbackContext)
                    result = super.execute(action, args, callbackContext)
                }
            }
        } catch (e: Exception) {

            // Any exception from a helper, such as a missing first argument, is sent as an error,
            // but result stays true.
            handleActionFail(action, e.toString(), callbackContext)

        }

        return result
    }

    override fun shouldAllowBridgeAccess(url: String?): Boolean? {
        return super.shouldAllowBridgeAccess(url)
    }

    private fun handleActionFail(action: String, err: String, callbackContext: CallbackContext) {
        // The message takes the form "<action>:fail <reason>", for example "foo:fail miss" for an
        // unknown action "foo".
        callbackContext.error(wrapFailData("$action:fail $err"))
    }

    private fun hideLoading(activity: RxFragmentActivity): Boolean {

        (activity as CordovaWebViewActivity).hideLoading()
        return true
    }

    private fun navigateBack(args: CordovaArgs, activity: RxFragmentActivity, action: String, callbackContext: CallbackContext): Boolean {

        // getInt throws when "delta" is missing or not numeric, and execute turns that exception
        // into an error callback.
        val delta = args.getJSONObject(0).getInt("delta")

        BoxApplication.requireInstance().finishActivitiesFrom(delta)

        return true
    }

    private fun navigateTo(args: CordovaArgs, activity: RxFragmentActivity, action: String, callbackContext: CallbackContext): Boolean {
        // optString does not throw when "url" is missing, so the activity is started either way.
        var url = args.getJSONObject(0).optString("url")

        val intent = Intent(activity, CordovaWebViewActivity::class.java)
        intent.putExtra("url", url)
        activity.startActivity(intent)

        return true
    }

    private fun navigateToWebview(args: CordovaArgs, activity: RxFragmentActivity, action: String, callbackContext: CallbackContext): Boolean {
        var url = args.getJSONObject(0).optString("url")

        val intent = Intent(activity, CustomWebViewActivity::class.java)
        intent.putExtra("url", url)
        activity.startActivity(intent)

        return true
    }

    private fun openBrowser(args: CordovaArgs, activity: RxFragmentActivity, action: String, callbackContext: CallbackContext): Boolean {
        var url = args.getJSONObject(0).optString("url")

        // This implicit ACTION_VIEW intent lets the system choose an app for the URL.
        // startActivity throws if no app can handle it, and execute reports that as a failure.
        val intent = Intent()
        intent.action = Intent.ACTION_VIEW
        val parse = Uri.parse(url)
        intent.data = parse
        activity.startActivity(intent)
        return true
    }

    /**
     * 设置branch
     */
    private fun setConfig(args: CordovaArgs): Boolean {
        val branch = args.getJSONObject(0).optString("branch")

        AppConfig.setBranch(branch)
        return true
    }

    private fun setStatusBarStyle(args: CordovaArgs, activity: RxFragmentActivity): Boolean {

        // The JSON read and the status bar change run later on the UI thread, so exceptions raised
        // there escape execute's catch, and true is returned at once.
        webActivity.runOnUiThread {

            val theme = args.getJSONObject(0).optString("theme")

            // A "light" theme calls setDarkStatusBar. Any other value, including a missing theme,
            // calls setLightStatusBar.
            if (theme == "light") {

                (activity as CordovaWebViewActivity).setDarkStatusBar()
            } else {

                (activity as CordovaWebViewActivity).setLightStatusBar()
            }
        }

        return true
    }

    private fun showLoading(activity: RxFragmentActivity): Boolean {
        (activity as CordovaWebViewActivity).showLoading()
        return true
    }

    private fun wrapFailData(msg: String): JSONObject {
        val map = mutableMapOf<String, Any>()

        // The code comes from AppConfig, so every failure payload built here carries the same
        // code.
        map["code"] = AppConfig.getFailCode()
        map["msg"] = msg

        return JSONObject(map)
    }
}
