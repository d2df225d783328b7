/*
 * Lets Cordova web pages obtain the device position. execute routes getLocationByBMap to
 * getLocation, which on the UI thread checks the fine-location permission, requests it if it is
 * missing, and then calls location. location registers a LocationHelper callback and starts a
 * request. That callback later answers the page with latitude, longitude and address, or with a
 * failure reply. Replies use the code/msg/data and code/msg envelopes built by wrapData and
 * handleActionFail.
 */
package com.jalvavan.boai.plugin

import android.Manifest
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import app.config.AppConfig
import app.media.LocationHelper
import app.media.Logger
import app.media.ToastUtil
import lib.rx.permissions.PermissionRequest
import com.jalvavan.boai.ui.activity.CordovaWebViewActivity
import androidx.appcompat.app.AppCompatActivity as RxFragmentActivity
import org.apache.cordova.CallbackContext
import org.apache.cordova.CordovaArgs
import org.apache.cordova.CordovaPlugin
import org.json.JSONObject

class Location : CordovaPlugin() {

    /**
     * Assigned in pluginInitialize by casting the host activity, which throws if it is not a
     * CordovaWebViewActivity.
     */
    private lateinit var webActivity: CordovaWebViewActivity

    /**
     * An exception from a handler becomes a failure reply, and true is still returned, so the page
     * sees the action as handled.
     */
    override fun execute(action: String, args: CordovaArgs, callbackContext: CallbackContext): Boolean {
        val context = cordova.activity
        return try {
            when (action) {
                "getLocationByBMap" -> {
                    getLocation(args, context, callbackContext, action)
                }
                "getSystemInfo" -> {
                    // Reported as handled, but neither success nor error is sent to the callback.
                    true
                }
                else -> {
                    // Unknown actions get a failure such as "share:fail miss" before the base
                    // class decides the return value.
                    handleActionFail(action, "miss", callbackContext)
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
        webActivity = cordova.activity as CordovaWebViewActivity
    }

    override fun shouldAllowBridgeAccess(url: String): Boolean? {
        return super.shouldAllowBridgeAccess(url)
    }


    /**
     * Returns true at once; the page's answer arrives later from the permission subscription or
     * the location callbacks.
     */
    private fun getLocation(args: CordovaArgs, context: RxFragmentActivity, callbackContext: CallbackContext, action: String): Boolean {
        // The permission check, the permission request and the start of location all run on the
        // activity's UI thread.
        context.runOnUiThread {
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                location(args, context, callbackContext, action)
            } else {
                val permissionRequest = PermissionRequest(context)
                // On a grant the flow continues exactly as if the permission had already been
                // held. On a denial it shows a toast and sends a failure reply.
                permissionRequest.request(Manifest.permission.ACCESS_FINE_LOCATION)
                        .subscribe { granted ->
                            if (granted) { //有权限，处理业务
                                location(args, context, callbackContext, action)
                            } else { //未获取权限
                                ToastUtil.showToast("权限未打开,请打开权限")
                                handleActionFail(action, "未打开权限", callbackContext)
                            }
                        }
            }
        }
        return true
    }


    /**
     * 定位
     */
    private fun location(args: CordovaArgs, context: RxFragmentActivity, callbackContext: CallbackContext, action: String) {
        // This callback is what answers the page. Success sends latitude, longitude and address,
        // while both fail and exception send the same "定位失败" reply.
        LocationHelper.registerCallback(object : LocationHelper.LocationCallback {
            override fun onLocationSuccess(address: String?, latitude: Double, longitude: Double) {
                val respJson = JSONObject()
                respJson.put("latitude", latitude)
                respJson.put("longitude", longitude)
                // address may be null, and JSONObject.put with a null value leaves the key out of
                // the reply.
                respJson.put("address", address)
                val data = wrapData(respJson)
                Logger.logDebugByTag(Location::class.java.simpleName + "-" + action, data.toString())
                callbackContext.success(data)
            }

            override fun onLocationFail() {
                handleActionFail(action, "定位失败", callbackContext)
            }

            override fun onLocationException() {
                handleActionFail(action, "定位失败", callbackContext)
            }
        })
        // The callback is registered before requestLocation so that a result has a receiver when
        // it arrives.
        LocationHelper.requestLocation()
        LocationHelper.release()
    }



    /**
     * 成功
     */
    private fun wrapData(data: JSONObject): JSONObject {
        // linkedMapOf keeps the keys in code, msg, data order when JSONObject copies them.
        val response = linkedMapOf<String, Any>()
        response["code"] = AppConfig.getSuccessCode()
        response["msg"] = "success"
        response["data"] = data
        return JSONObject(response)
    }

    /**
     * 异常统一处理
     */
    private fun handleActionFail(action: String, msg: String, context: CallbackContext) {
        // Produces messages such as "getLocationByBMap:fail 未打开权限" when permission is refused.
        context.error(wrapFailData("$action:fail $msg"))
    }

    /**
     * 创建返回参数
     */
    private fun wrapFailData(msg: String): JSONObject {
        // Failure replies carry only the fail code and the message, with no data key.
        val response = linkedMapOf<String, Any>()
        response["code"] = AppConfig.getFailCode()
        response["msg"] = msg
        return JSONObject(response)
    }
}
