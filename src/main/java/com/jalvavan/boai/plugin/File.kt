/*
 * Exposes four file operations to Cordova web pages: deleting a file, reading a file as Base64,
 * reporting size and image or video dimensions, and zipping several files into one archive.
 * execute dispatches on the action name to one private handler, and each handler reads its
 * parameters from the first JSON object argument and answers through the CallbackContext. Success
 * replies are wrapped by wrapData into a code/msg/data envelope. Failures go through
 * handleActionFail into a code/msg envelope whose message names the action. Any exception thrown
 * by a handler is caught in execute and turned into such a failure reply.
 */
package com.jalvavan.boai.plugin

import android.text.TextUtils
import app.config.AppConfig
import app.media.FileEncoder
import app.media.FileUtils
import app.media.Logger
import lib.base.app.util.FileCompressor
import app.storage.StorageManager
import com.luck.picture.lib.utils.MediaUtils
import com.jalvavan.boai.application.BoxApplication
import com.jalvavan.boai.ui.activity.CordovaWebViewActivity
import androidx.appcompat.app.AppCompatActivity as RxFragmentActivity
import org.apache.cordova.CallbackContext
import org.apache.cordova.CordovaArgs
import org.apache.cordova.CordovaPlugin
import org.json.JSONObject

class File : CordovaPlugin() {

    /**
     * Set in pluginInitialize by casting the host activity, so that cast throws if the Cordova
     * activity is not a CordovaWebViewActivity.
     */
    private lateinit var webActivity: CordovaWebViewActivity

    /**
     * Returns true for every known action and also after an exception, because the catch sends a
     * failure reply and falls through to the final return; only an unknown action returns whatever
     * the base class decides.
     */
    override fun execute(action: String, args: CordovaArgs, callbackContext: CallbackContext): Boolean {
        val context = cordova.activity
        try {
            return when (action) {
                "removeFile" -> {
                    deleteFile(args, context, callbackContext, action)
                }
                "fileToBase64" -> {
                    fileToBase64(args, context, callbackContext, action)
                }
                "getFileInfo" -> {
                    getFileInfo(args, context, callbackContext, action)
                }
                "compressFile" -> {
                    compressFile(args, context, callbackContext, action)
                }

                else -> {
                    // An unknown action is first answered with a failure such as "share:fail
                    // miss", and only then is the base implementation consulted.
                    handleActionFail(action, "miss", callbackContext)
                    super.execute(action, args, callbackContext)
                }
            }
        } catch (e: Exception) {
            handleActionFail(action, e.toString(), callbackContext)
        }
        return true
    }

    override fun pluginInitialize() {
        super.pluginInitialize()
        webActivity = cordova.activity as CordovaWebViewActivity
    }

    override fun shouldAllowBridgeAccess(url: String): Boolean? {
        return super.shouldAllowBridgeAccess(url)
    }


    /**
     * 删除文件
     */
    private fun deleteFile(args: CordovaArgs, activity: RxFragmentActivity, context: CallbackContext, action: String): Boolean {
        // The path is passed to FileUtils.deleteFile exactly as sent, and a false result is
        // reported to the page as a missing file.
        val filePath = args.getJSONObject(0).optString("filePath")
        if (FileUtils.deleteFile(filePath)) {
            // This uses the String overload, so the deleted path itself becomes the "data" value
            // of the reply.
            val data = wrapData(filePath)
            Logger.logDebugByTag(File::class.java.simpleName + "-" + action, data.toString())
            context.success(data)
        } else handleActionFail(action, "文件不存在", context)
        return true
    }

    /**
     * 文件转base64
     */
    private fun fileToBase64(args: CordovaArgs, activity: RxFragmentActivity, context: CallbackContext, action: String): Boolean {
        var filePath = args.getJSONObject(0).optString("filePath")
        // stripBaseUrl maps the page-facing path to the one FileEncoder reads; TextUtils.isEmpty
        // treats both a null and an empty Base64 result as a missing file.
        val path = StorageManager.getInstance().stripBaseUrl(filePath)
        val base64 = FileEncoder.encodeFileToBase64(path)
        if (TextUtils.isEmpty(base64)) {
            handleActionFail(action, "文件不存在", context)
        } else {
            context.success(wrapData(JSONObject().put("base64", base64)))
        }
        return true
    }

    /**
     * 获取文件信息
     */
    private fun getFileInfo(args: CordovaArgs, activity: RxFragmentActivity, context: CallbackContext, action: String): Boolean {
        val reqJson = args.getJSONObject(0)
        var filePath = reqJson.optString("filePath")
        val fileType = reqJson.optString("fileType")
        val imageFile = java.io.File(filePath.replace("http://localhost/", ""))
        if (imageFile.exists()) {
            val respJson = JSONObject()
            respJson.put("filePath", filePath)
            // Only "image" and "video" add size and dimensions; any other fileType returns a reply
            // holding just filePath.
            if (fileType == "image") {
                respJson.put("size", imageFile.length())
                respJson.put("width", MediaUtils.getImageSize(BoxApplication.requireInstance(), imageFile.absolutePath).width)
                respJson.put("height", MediaUtils.getImageSize(BoxApplication.requireInstance(), imageFile.absolutePath).height)
            } else if (fileType == "video") {
                respJson.put("size", imageFile.length())
                respJson.put("width", MediaUtils.getVideoSize(BoxApplication.requireInstance(), imageFile.absolutePath).width)
                respJson.put("height", MediaUtils.getVideoSize(activity, imageFile.absolutePath).height)
                respJson.put("duration", MediaUtils.getVideoSize(activity, imageFile.absolutePath).duration)
            }
            context.success(wrapData(respJson))
        } else handleActionFail(action, "文件不存在", context)
        return true
    }

    /**
     * 压缩文件
     */
    private fun compressFile(args: CordovaArgs, activity: RxFragmentActivity, context: CallbackContext, action: String): Boolean {

        // If filePaths is absent this is null, so length() throws and the catch in execute sends
        // the failure reply.
        val filePaths = args.getJSONObject(0).optJSONArray("filePaths")
        val sourceFiles : ArrayList<java.io.File> = ArrayList()
        for (i in 0 until filePaths.length()) {
            // Each entry loses the localhost prefix as in getFileInfo, and paths that do not exist
            // are skipped silently, so the archive may hold fewer files than requested, or none.
            val file = java.io.File(filePaths[i].toString().replace("http://localhost/",""))
            if(file.exists()){
                sourceFiles.add(file)
            }
        }
        // Every call targets the same box.zip path under FileUtils.zipDir.
        val targetFilePath = FileUtils.zipDir + java.io.File.separator + "box.zip"

        FileCompressor.compress(sourceFiles, java.io.File(targetFilePath))

        // The page receives the archive location converted by FileUtils.toLocalUrl, not the raw
        // file path.
        context.success(wrapData(JSONObject().put("filePath", FileUtils.toLocalUrl(targetFilePath))))
        return true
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
     * 成功
     */
    private fun wrapData(data: String): JSONObject {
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
        // The message joins the action and the reason, so action "fileToBase64" with "文件不存在" gives
        // "fileToBase64:fail 文件不存在".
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
