/*
 * Reports device and permission details to the web page, opens the app's settings screen, and
 * restarts the app on request. execute dispatches on the action name and wraps each reply in the
 * same code/msg/data envelope used by the storage plugin, with failures and caught exceptions sent
 * through handleActionFail. getSystemInfo reads its values from DeviceInfo, and
 * getAppAuthorizeSetting turns each PermissionChecker check into a status string. reboot schedules
 * a relaunch and then ends the process, without answering the callback.
 */
package com.jalvavan.boai.plugin

import android.content.Intent
import android.os.Handler
import android.os.Process
import android.text.TextUtils
import app.config.AppConfig
import app.media.DeviceInfo
import app.media.Logger
import app.common.base.util.PermissionChecker
import com.jalvavan.boai.application.BoxApplication
import com.jalvavan.boai.ui.activity.CordovaWebViewActivity
import androidx.appcompat.app.AppCompatActivity as RxFragmentActivity
import org.apache.cordova.CallbackContext
import org.apache.cordova.CordovaArgs
import org.apache.cordova.CordovaPlugin
import org.json.JSONObject
import java.util.LinkedHashMap

class SystemInfo : CordovaPlugin() {

    /**
     * Filled in by pluginInitialize; as a lateinit it must not be read before then.
     */
    private lateinit var webActivity: CordovaWebViewActivity

    override fun execute(action: String, args: CordovaArgs, callbackContext: CallbackContext): Boolean {
        val act = cordova.activity
        return try {
            when (action) {
                "getSystemInfo" -> {
                    getSystemInfo(act, action, callbackContext)
                }
                "getAppAuthorizeSetting" -> {
                    getAppAuthorizeSetting(act, action, callbackContext)
                }
                "openAppAuthorizeSetting" -> {
                    openAppAuthorizeSetting(act, action, callbackContext)
                }
                "reboot" -> {
                    reboot(act, action, callbackContext)
                }
                else -> {
                    handleActionFail(action, "miss", callbackContext)
                    super.execute(action, args, callbackContext)
                }
            }
        } catch (e: Exception) {
            // Any exception, including one thrown while gathering device data, becomes an error
            // callback, and the call still reports true.
            handleActionFail(action, e.toString(), callbackContext)
            true
        }
    }

    override fun pluginInitialize() {
        super.pluginInitialize()
        // Throws if the hosting activity is not a CordovaWebViewActivity.
        webActivity = cordova.activity as CordovaWebViewActivity
    }

    /**
     * 获取系统信息
     */
    private fun getSystemInfo(activity: RxFragmentActivity, action: String, context: CallbackContext): Boolean {
        val data = JSONObject()
                .put("brand", DeviceInfo.getBrand())
                .put("model", DeviceInfo.getModel())
                .put("version", DeviceInfo.getVersionCode().toString())
                .put("system", DeviceInfo.getOsVersion())
                .put("platform", "android")
                .put("imei", if (TextUtils.isEmpty(DeviceInfo.getDeviceId())) DeviceInfo.getAndroidId() else DeviceInfo.getDeviceId())
                .put("mac", DeviceInfo.getWlanMac())
                .put("deviceId", DeviceInfo.getAndroidId())
        val response = wrapData(data)
        Logger.logDebugByTag(SystemInfo::class.java.simpleName + "-" + action, response.toString())
        context.success(response)
        return true
    }

    /**
     * 获取APP权限信息
     */
    private fun getAppAuthorizeSetting(activity: RxFragmentActivity, action: String, context: CallbackContext): Boolean {
        // Each entry is "authorized" when the check passes and "denied " otherwise; the checks run
        // against the application context, not the passed activity.
        val data = JSONObject()
                .put("camer", if (PermissionChecker.hasCameraPermission(BoxApplication.requireInstance())) "authorized" else "denied ")
                .put("location", if (PermissionChecker.hasLocationPermission(BoxApplication.requireInstance())) "authorized" else "denied ")
                .put("microphone", if (PermissionChecker.hasMicrophonePermission(BoxApplication.requireInstance())) "authorized" else "denied ")
                .put("calendar", if (PermissionChecker.hasCalendarPermission(BoxApplication.requireInstance())) "authorized" else "denied ")
                .put("notification", if (PermissionChecker.hasNotificationPermission(BoxApplication.requireInstance())) "authorized" else "denied ")
        val response = wrapData(data)
        Logger.logDebugByTag(SystemInfo::class.java.simpleName + "-" + action, response.toString())
        context.success(response)
        return true
    }

    /**
     * 打开APP权限设置页
     */
    private fun openAppAuthorizeSetting(activity: RxFragmentActivity, action: String, context: CallbackContext): Boolean {
        DeviceInfo.openAppSettings()
        // Success is sent as soon as the settings screen is requested, with an empty object as
        // data, so it does not wait for the user to return.
        context.success(wrapData(JSONObject()))
        return true
    }

    private fun reboot(activity: RxFragmentActivity, action: String, context: CallbackContext): Boolean {
        // The no-argument Handler posts to the Looper of the thread running execute, and the
        // restart runs 1000 ms later.
        Handler().postDelayed({
            val packageManager = activity.packageManager
            val intent = packageManager.getLaunchIntentForPackage(activity.packageName)
            // CLEAR_TASK together with NEW_TASK removes the existing task and starts the launch
            // activity as the root of a new task.
            intent?.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
            intent?.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            activity.startActivity(intent)
            // The process is killed right after the launch is requested, so the relaunched
            // activity comes up in a fresh process.
            Process.killProcess(Process.myPid())
        }, 1000)
        // No success or error is sent, so the page gets no callback for this action.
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
        // Example message: "reboot:fail java.lang.RuntimeException: …" when an exception reaches
        // execute.
        context.error(wrapFailData("$action:fail $data"))
    }

    /**
     * 包装返回数据
     *
     * @param data JSONObject
     * @return JSONObject
     */
    private fun wrapData(data: JSONObject): JSONObject {
        // The map keeps the order code, msg, data, with the nested object placed under data.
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
        // Only code and msg are set; the failure text is the msg.
        return JSONObject(LinkedHashMap<String, Any?>().apply {
            put("code", AppConfig.getFailCode())
            put("msg", data)
        })
    }
}
