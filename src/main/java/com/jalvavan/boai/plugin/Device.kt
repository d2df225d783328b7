/*
 * Exposes phone features to a Cordova web page: QR scanning, vibration, dialing, SMS, clipboard,
 * contact picking and adding, and calendar events. execute routes each action name to a private
 * handler, which answers through the given CallbackContext. Success replies are built by wrapData
 * as {code, msg "success", data}, and failures by handleActionFail as {code, msg "<action>:fail
 * <reason>"}. Scanning is asynchronous: execute stores the callback in mScanQRCodeCallbackContext,
 * scanCode starts QrScanActivity, and the result arrives later as an EventBus event in
 * receiveEvent. That delivery depends on the registration made in pluginInitialize and removed in
 * onDestroy.
 */
package com.jalvavan.boai.plugin

import android.Manifest
import android.content.ClipData
import android.content.ClipboardManager
import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Vibrator
import android.provider.ContactsContract
import android.widget.Toast

import androidx.core.content.ContextCompat

import com.jalvavan.boai.ui.activity.CordovaWebViewActivity
import com.jalvavan.boai.ui.activity.QrScanActivity
import androidx.appcompat.app.AppCompatActivity as RxFragmentActivity

import app.classes.ClassSet
import app.classes.TaggedClassSet
import app.config.AppConfig

import lib.rx.permissions.PermissionRequest

import app.media.CalendarEvents
import app.media.Logger
import app.media.ToastUtil

import org.apache.cordova.CallbackContext
import org.apache.cordova.CordovaArgs
import org.apache.cordova.CordovaPlugin
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.json.JSONObject

class Device : CordovaPlugin() {

    /**
     * Set in pluginInitialize by casting the Cordova activity, so the cast throws
     * ClassCastException if the host activity is of another type.
     */
    private lateinit var webActivity: CordovaWebViewActivity
    /**
     * Holds the callback of the most recent scanCode call, which receiveEvent answers later. A
     * later scanCode call replaces it, so only the latest caller gets the result. Being lateinit,
     * it throws UninitializedPropertyAccessException if an event arrives before any scanCode call.
     */
    private lateinit var mScanQRCodeCallbackContext: CallbackContext

    override fun pluginInitialize() {
        super.pluginInitialize()
        // Without this registration, scan results posted on the EventBus never reach receiveEvent.
        EventBus.getDefault().register(this)
        webActivity = cordova.activity as CordovaWebViewActivity
    }

    override fun onDestroy() {
        // Unregistering before teardown stops events from reaching a destroyed plugin.
        EventBus.getDefault().unregister(this)
        super.onDestroy()
    }

    /**
     * {
     *      "title": "xxxxx",
     *      "description": "xxxxx",
     *      "startTime": 1586970584545,
     *      "allDay": 0
     * }
     */
    private fun addPhoneCalendar(
        args: CordovaArgs,
        activity: RxFragmentActivity,
        context: CallbackContext,
        action: String
    ): Boolean {
        // getJSONObject throws when the first argument is missing or is not an object, and execute
        // turns that into a failure reply. optString gives "" and optLong gives 0 for missing
        // keys.
        val `object` = args.getJSONObject(0)
        val title = `object`.optString("title")
        val startTime = `object`.optLong("startTime")
        val description = `object`.optString("description")
        // Either form counts. {"allDay":1} passes the first test. {"allDay":true} gives optInt 0
        // but optBoolean true.
        val allDay = `object`.optInt("allDay") == 1 || `object`.optBoolean("allDay")
        // The insert runs directly only when read and write calendar permissions are both already
        // granted. Otherwise the permission path below is taken.
        if (ContextCompat.checkSelfPermission(
                activity,
                Manifest.permission.READ_CALENDAR
            ) == PackageManager.PERMISSION_GRANTED &&
            ContextCompat.checkSelfPermission(
                activity,
                Manifest.permission.WRITE_CALENDAR
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            val addEvent = CalendarEvents.addEvent(activity, title, startTime, description, allDay)
            // Only -1 is treated as failure, so a null result is reported as success.
            if (addEvent != null && addEvent == -1L) {
                ToastUtil.showToast("添加日历失败", Toast.LENGTH_LONG)
                handleActionFail(action, "添加日历失败", context)
            } else {
                ToastUtil.showToast("添加日历成功", Toast.LENGTH_LONG)
                context.success(wrapData(""))
            }
        } else {
            // The request runs on the UI thread, and its answer comes asynchronously. execute
            // returns before the callback is answered.
            activity.runOnUiThread {
                PermissionRequest(activity).request(
                    Manifest.permission.READ_CALENDAR,
                    Manifest.permission.WRITE_CALENDAR
                ).subscribe {
                    // On a positive permission result, the same insert and reply are repeated. On
                    // a negative one, the caller gets a "未打开权限" failure.
                    if (it) {
                        val addEvent1 =
                            CalendarEvents.addEvent(
                                activity,
                                title,
                                startTime,
                                description,
                                allDay
                            )
                        if (addEvent1 != null && addEvent1 == -1L) {
                            ToastUtil.showToast("添加日历失败", Toast.LENGTH_LONG)
                            handleActionFail(action, "添加日历失败", context)
                        } else {
                            ToastUtil.showToast("添加日历成功", Toast.LENGTH_LONG)
                            context.success(wrapData(""))
                        }
                    } else {
                        ToastUtil.showToast("权限未打开,请打开权限")
                        handleActionFail(action, "未打开权限", context)
                    }
                }
            }
        }
        // true tells Cordova the action was handled, whether the reply is already sent or still
        // pending.
        return true
    }

    /**
     * {
     *      "name": "xxxxx",
     *      "mobilePhoneNumber": "xxxxx"
     * }
     */
    private fun addPhoneContact(
        args: CordovaArgs,
        activity: RxFragmentActivity,
        context: CallbackContext,
        action: String
    ): Boolean {
        val `object` = args.getJSONObject(0)
        val name = `object`.optString("name")
        val mobilePhoneNumber = `object`.optString("mobilePhoneNumber")
        // Opens the system contact editor prefilled with name and number. Success is sent right
        // after launching, not after the user saves.
        activity.startActivity(
            Intent(
                Intent.ACTION_INSERT,
                ContactsContract.Contacts.CONTENT_URI
            ).putExtra(ContactsContract.Intents.Insert.NAME, name)
                .putExtra(ContactsContract.Intents.Insert.PHONE, mobilePhoneNumber)
        )
        val data = wrapData("")
        Logger.logDebugByTag(Device::class.java.simpleName + "-" + action, data.toString())
        context.success(data)
        return true
    }

    /**
     *{
     *     "phoneNumber": "xxxxx",
     *     "displayName": "xxxxx"
     *}
     */
    private fun chooseContact(
        args: CordovaArgs,
        activity: RxFragmentActivity,
        context: CallbackContext,
        action: String
    ): Boolean {
        // The phone_v2 MIME type lists individual phone numbers, so the picked URI points at a
        // phone data row with DISPLAY_NAME and NUMBER.
        val intent = Intent(Intent.ACTION_PICK).setType("vnd.android.cursor.dir/phone_v2")
        // The anonymous plugin receives the activity result. Its check for 100 matches the request
        // code passed at the end of this call.
        cordova.startActivityForResult(object: CordovaPlugin() {
            override fun onActivityResult(
                requestCode: Int,
                resultCode: Int,
                intent: Intent?
            ) {
                super.onActivityResult(requestCode, resultCode, intent)
                if (requestCode == 100) {
                    // A null intent or URI, for example when the user backs out, ends with a
                    // "cancel" failure.
                    val uri = intent?.data ?: return handleActionFail(action, "cancel", context)
                    val projection = arrayOf(
                        ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                        ContactsContract.CommonDataKinds.Phone.NUMBER)
                    val resolver: ContentResolver = activity.contentResolver
                    val cursor = resolver.query(uri, projection, null, null, null)
                    // An empty or null cursor skips this block and falls through to the "no
                    // contact" failure.
                    if (cursor != null && cursor.moveToFirst()) {
                        val displayName = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME))
                        val phoneNumber = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER))
                        // The cursor is closed before the reply on this path and on the
                        // fallthrough path, so neither path leaves it open.
                        cursor.close()
                        val obj = JSONObject()
                        obj.put("phoneNumber", phoneNumber)
                        obj.put("displayName", displayName)
                        val data = wrapData(obj)
                        Logger.logDebugByTag(this@Device.javaClass.simpleName + "-" + action, data.toString())
                        context.success(data)
                        return
                    }
                    cursor?.close()
                    handleActionFail(action, "no contact", context)

                }

            }
        }, intent, 100)
        return true
    }

    /**
     * 将值存入剪切板
     * {
     *     "data": "xxxxx"
     * }
     */
    private fun setClipboardData(
        args: CordovaArgs,
        activity: RxFragmentActivity,
        context: CallbackContext,
        action: String
    ): Boolean {
        val `object` = args.getJSONObject(0)
        val data = `object`.optString("data")
        val clipboard = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // A plain-text clip with no label.
        val text = ClipData.newPlainText(null, data)
        clipboard.setPrimaryClip(text)
        // The stored string is returned directly as data. getClipboardData, by contrast, nests it
        // as {"data": ...}.
        val obj = wrapData(data)
        Logger.logDebugByTag(Device::class.java.simpleName + "-" + action, obj.toString())
        context.success(obj)
        return true
    }

    /**
     *  获取剪切板内容
     *  {
     *      "data": "xxxxx"
     *  }
     */
    private fun getClipboardData(
        args: CordovaArgs,
        activity: RxFragmentActivity,
        context: CallbackContext,
        action: String
    ): Boolean {
        val clipboard = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        val clip = clipboard.hasPrimaryClip()
        if (clip) {
            val text = clipboard.primaryClip
            if (text != null) {
                // Only the first clip item is read.
                val data = text.getItemAt(0).text.toString()
                val json = JSONObject()
                json.put("data", data)
                val obj = wrapData(json)
                Logger.logDebugByTag(Device::class.java.simpleName + "-" + action, obj.toString())
                context.success(obj)
                return true
            }
        }
        // With no clip or a null clip, the reply is still a success, with data {"data": ""}.
        val json = JSONObject()
        json.put("data", "")
        val obj = wrapData(json)
        Logger.logDebugByTag(Device::class.java.simpleName + "-" + action, obj.toString())
        context.success(obj)
        return true
    }

    /**
     *{
     *      "phoneNumber": "xxxxx",
     *      "content": "xxxxx"
     *}
     */
    private fun sendSms(
        args: CordovaArgs,
        activity: RxFragmentActivity,
        context: CallbackContext,
        action: String
    ): Boolean {

        val `object` = args.getJSONObject(0)
        val phoneNumber = `object`.optString("phoneNumber")
        val content = `object`.optString("content")

        // ACTION_SENDTO with an smsto: URI opens a messaging app with the recipient filled in, and
        // the sms_body extra supplies the message text.
        val intent = Intent()
        intent.action = Intent.ACTION_SENDTO
        intent.putExtra("sms_body", content)
        intent.type = "vnd.android-dir/mms-sms"
        // Intent.setData clears any type, so assigning data after type leaves only the smsto URI
        // on the intent.
        intent.data = Uri.parse("smsto:$phoneNumber")
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        // Request code 0 is not handled anywhere here. Success is sent immediately after launch,
        // not when a message is sent.
        activity.startActivityForResult(intent, 0)

        val data = wrapData("")
        Logger.logDebugByTag(Device::class.java.simpleName + "-" + action, data.toString())
        context.success(data)
        return true
    }

    /**
     * {
     *      "phoneNumber": "xxxxx"
     * }
     */
    private fun makePhoneCall(
        args: CordovaArgs,
        activity: RxFragmentActivity,
        context: CallbackContext,
        action: String
    ): Boolean {
        val `object` = args.getJSONObject(0)
        val phoneNumber = `object`.optString("phoneNumber")

        // ACTION_DIAL only opens the dialer with the number filled in, so no call permission is
        // needed. The user still has to place the call.
        activity.startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:$phoneNumber"))
            .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        context.success(wrapData(""))
        return true
    }

    /**
     * When permission is granted, no reply is sent here; it arrives through receiveEvent. A denial
     * fails through the stored field, which execute has set to this same callback.
     */
    private fun scanCode(activity: RxFragmentActivity, action: String, context: CallbackContext): Boolean {
        activity.runOnUiThread {
            PermissionRequest(activity).request(android.Manifest.permission.CAMERA).subscribe {
                if (it) {
                    // 扫描二维码
                    val intent = Intent(activity, QrScanActivity::class.java)
                    activity.startActivity(intent)
                } else {
                    ToastUtil.showToast("权限未打开,请打开权限")
                    handleActionFail(action, "未打开权限", mScanQRCodeCallbackContext)
                }
            }
        }
        return true
    }

    /**
     * 设备振动
     * {
     *      "type": "light"
     * }
     */
    private fun vibrateShort(
        args: CordovaArgs,
        activity: RxFragmentActivity,
        context: CallbackContext,
        action: String
    ): Boolean {
        val `object` = args.getJSONObject(0)
        val type = `object`.optString("type")
        // Used when "type" is missing or is none of the three names. Vibrator.vibrate(long[], int)
        // treats the values as alternating off and on times, starting with off. For "light" that
        // means wait 300 ms, vibrate 300 ms, wait 300 ms, vibrate 300 ms.
        var pattern = longArrayOf(15, 15, 15, 15)
        when(type) {
            "light" -> pattern = longArrayOf(300, 300, 300, 300) // 轻微振动
            "medium" -> pattern = longArrayOf(200, 200, 200, 200) // 中等振动
            "heavy" -> pattern = longArrayOf(100, 100, 100, 100) // 剧烈振动
        }
        val vibrator = activity.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
        // A device without a vibrator still gets a success reply.
        if (vibrator.hasVibrator()) {
            // 第二个参数为重复起始下标，-1 表示不重复
            vibrator.vibrate(pattern, -1)
        }
        context.success(wrapData(""))
        return true
    }

    override fun execute(
        action: String,
        args: CordovaArgs,
        callbackContext: CallbackContext
    ): Boolean {
        // Passed to every handler as the AppCompatActivity (imported as RxFragmentActivity) they
        // use for intents, services and permission requests.
        val rxActivity = cordova.activity
        try {
            when (action) {
                "scanCode" -> {
                    // Must be stored before scanCode runs, because both its denial path and
                    // receiveEvent reply through this field.
                    mScanQRCodeCallbackContext = callbackContext
                    return scanCode(rxActivity, action, callbackContext)
                }
                "vibrateShort" -> {
                    return vibrateShort(args, rxActivity, callbackContext, action)
                }
                "makePhoneCall" -> {
                    return makePhoneCall(args, rxActivity, callbackContext, action)
                }
                "sendSms" -> {
                    return sendSms(args, rxActivity, callbackContext, action)
                }
                "getClipboardData" -> {
                    return getClipboardData(args, rxActivity, callbackContext, action)
                }
                "setClipboardData" -> {
                    return setClipboardData(args, rxActivity, callbackContext, action)
                }
                "chooseContact" -> {
                    return chooseContact(args, rxActivity, callbackContext, action)
                }
                "addPhoneContact" -> {
                    return addPhoneContact(args, rxActivity, callbackContext, action)
                }
                "addPhoneCalendar" -> {
                    return addPhoneCalendar(args, rxActivity, callbackContext, action)
                }
            }
            // An unmatched action first gets a "miss" failure, then is passed on to the base
            // class.
            handleActionFail(action, "miss", callbackContext)
            return super.execute(action, args, callbackContext)
        } catch (e: Exception) {
            // Any exception from a handler, such as a JSON argument error, is reported with its
            // text, and the action still counts as handled.
            handleActionFail(action, e.toString(), callbackContext)
        }
        return true
    }

    /**
     * MAIN thread mode delivers events on the main thread, where the callback reply is sent.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun receiveEvent(event: ClassSet) {
        // The event is acted on only when Device is listed in targetClasses. A class listed twice
        // would answer twice. A count equal to the success code means data holds the scanned text;
        // any other count means data holds the failure reason.
        event.targetClasses.forEach {
            if (it == this@Device::class.java) {
                if (event is TaggedClassSet) {
                    if (event.count == AppConfig.getSuccessCode()) {
                        // The resulting reply is {"code": success, "msg": "success", "data":
                        // {"result": <scanned text>}}.
                        val json = JSONObject().put("result", event.data)
                        val data = wrapData(json)
                        mScanQRCodeCallbackContext.success(data)
                    }
                    else {
                        handleActionFail("scanCode", event.data, mScanQRCodeCallbackContext)
                    }
                }
            }
        }
    }

    /**
     * For example, action "chooseContact" with errMsg "cancel" sends msg "chooseContact:fail
     * cancel" together with the fail code.
     */
    private fun handleActionFail(action: String, errMsg: String, context: CallbackContext) {
        context.error(wrapFailData("${action}:fail $errMsg"))
    }

    override fun shouldAllowBridgeAccess(url: String?): Boolean? {
        return super.shouldAllowBridgeAccess(url)
    }

    private fun wrapData(json: JSONObject?): JSONObject {
        // Overload for object payloads. Kotlin picks an overload by the argument's static type, so
        // wrapData("") uses the String version below.
        return JSONObject(mapOf("code" to AppConfig.getSuccessCode(), "msg" to "success", "data" to json))
    }

    private fun wrapData(data: String?): JSONObject {
        return JSONObject(mapOf("code" to AppConfig.getSuccessCode(), "msg" to "success", "data" to data))
    }

    private fun wrapFailData(errMsg: String?): JSONObject {
        // Failure replies carry only code and msg, with no data key.
        return JSONObject(mapOf("code" to AppConfig.getFailCode(), "msg" to errMsg))
    }

}
