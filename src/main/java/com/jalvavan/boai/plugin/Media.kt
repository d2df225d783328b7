/*
 * Bridges web-page calls to native Android media features: picking images and videos from the
 * camera or album, previewing a video, saving files to the photo album, stamping a text watermark
 * and cropping. execute sends each action name to a private handler. Most handlers read their
 * options from the first argument object and answer through the CallbackContext with a JSON
 * envelope built by wrapData or wrapFailData. Picker results arrive later through PictureSelector
 * listeners. Cropping keeps its callback and output path in fields until onActivityResult reads
 * them, so cropImage must run before that result arrives. The plugin is also subscribed to the
 * EventBus from pluginInitialize until onDestroy.
 */
package com.jalvavan.boai.plugin

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import app.classes.ClassSet
import app.config.AppConfig
import app.base.common.image.BitmapDecoder
import app.base.common.util.AlbumSaver
import app.common.base.util.PictureConfig
import app.media.FileUtils
import app.media.ImageCropper
import app.media.ImageLoader
import app.media.ImageSaver
import app.media.JsonUtil
import app.media.Logger
import app.media.TextWatermark
import com.jalvavan.boai.entity.VideoBean
import com.jalvavan.boai.ui.activity.CordovaWebViewActivity
import com.jalvavan.boai.ui.activity.VideoPlayerActivity
import com.jalvavan.boai.ui.dialog.VoiceInputDialog
import com.luck.picture.lib.entity.LocalMedia
import androidx.appcompat.app.AppCompatActivity as RxFragmentActivity
import com.luck.picture.lib.basic.PictureSelector
import com.luck.picture.lib.config.SelectMimeType
import com.luck.picture.lib.interfaces.OnResultCallbackListener
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.apache.cordova.CallbackContext
import org.apache.cordova.CordovaArgs
import org.apache.cordova.CordovaPlugin
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.util.ArrayList

/**
 * The crop fields below carry state from one execute call to a later onActivityResult call on the
 * same instance.
 */
class Media : CordovaPlugin() {
    /**
     * Stored by execute just before cropImage runs and answered by onActivityResult; a second crop
     * request replaces it, so only the latest request gets a reply.
     */
    private var mCropCallbackContext: CallbackContext? = null
    /**
     * The output path returned by ImageCropper.cropImage; onActivityResult reports it only when
     * the crop screen ends with RESULT_OK.
     */
    private var mCutPath: String? = null
    /**
     * Set in pluginInitialize by casting the host activity, so a host activity of another type
     * throws ClassCastException there.
     */
    private var webActivity: CordovaWebViewActivity? = null
    /**
     * Each handler that is reached returns true, which tells Cordova the action was recognized. An
     * exception thrown synchronously by a handler becomes an error callback carrying the exception
     * text, and true is still returned. Results delivered later by listeners or onActivityResult
     * run outside this try.
     */
    override fun execute(action: String, args: CordovaArgs, callbackContext: CallbackContext): Boolean {
        val activity = cordova.activity
        try {
            when (action) {
                "chooseImage" -> {
                    return chooseImage(args, activity, callbackContext, action)
                }
                "previewVideo" -> {
                    return previewVideo(args, activity, callbackContext)
                }
                "chooseVideo" -> {
                    return chooseVideo(args, activity, callbackContext, action)
                }
                "saveImageToPhotosAlbum" -> {
                    return saveImageToPhotosAlbum(args, activity, callbackContext, action)
                }
                "saveVideoToPhotosAlbum" -> {
                    return saveVideoToPhotosAlbum(args, activity, callbackContext, action)
                }
                "cropImage" -> {
                    // Saved before cropImage is called, because the answer comes later through
                    // onActivityResult rather than from cropImage itself.
                    mCropCallbackContext = callbackContext
                    return cropImage(args, activity)
                }
                "waterMark" -> {
                    return waterMark(args, activity, callbackContext)
                }
                Action.ACTION_VOICE_INPUT -> {
                    // The dialog is shown on the UI thread with the action name as its fragment
                    // tag; callbackContext gets no reply here.
                    activity.runOnUiThread { VoiceInputDialog().show(activity.supportFragmentManager, action) }
                    return true
                }
            }
            // Reached only for unknown actions. The caller first gets an error such as "foo:fail
            // miss", and then the base class decides the return value.
            handleActionFail(action, "miss", callbackContext)
            return super.execute(action, args, callbackContext)
        } catch (ex: Exception) {
            handleActionFail(action, ex.toString(), callbackContext)
            return true
        }
    }
    private fun handleActionFail(action: String, message: String, callbackContext: CallbackContext) {
        // Every failure message has the form "<action>:fail <reason>"; for example, action
        // cropImage with reason cancel gives "cropImage:fail cancel", wrapped with the fail code.
        callbackContext.error(wrapFailData("$action:fail $message"))
    }

    @Throws(JSONException::class)
    private fun chooseImage(
        args: CordovaArgs,
        activity: RxFragmentActivity,
        callbackContext: CallbackContext,
        action: String
    ): Boolean {
        val params = args.getJSONObject(0)
        // A missing count reads as 0 through optInt.
        val maxNum = params.optInt("count")
        val source = params.optJSONArray("sourceType")
        // Only the first sourceType entry decides the source. A missing or empty array throws
        // here, and execute reports the failure. A value other than camera or album opens nothing
        // and sends no reply.
        val src = source[0]
        if (src == "camera") {
            // Camera captures are reported where PictureSelector left them, without the tempDir
            // copy the album path makes. The record limit comes from the shared PictureConfig,
            // which a camera chooseVideo call may have changed.
            PictureSelector.create(activity)
                .openCamera(SelectMimeType.ofImage())
                .setRecordVideoMaxSecond(PictureConfig.getInstance().recordSeconds)
                .forResult(object : OnResultCallbackListener<LocalMedia> {
                    override fun onResult(result: ArrayList<LocalMedia>) {
                        chooseImageResult(callbackContext, action, result)
                    }

                    override fun onCancel() {
                        chooseImageResult(callbackContext, action, null)
                    }
                })
        } else if (src == "album") {
            // Album picks allow up to maxNum images, with preview turned on and no camera tile.
            PictureSelector.create(activity)
                .openGallery(SelectMimeType.ofImage())
                .setImageEngine(ImageLoader.getInstance())
                .isDisplayCamera(false)
                .isPreviewImage(true)
                .setMaxSelectNum(maxNum)
                .forResult(object : OnResultCallbackListener<LocalMedia> {
                    override fun onResult(result: ArrayList<LocalMedia>?) {
                        // Copy each picked file into the default directory
                        result?.forEach {
                            // The file name joins the current millisecond and the item's id.
                            val newPath = FileUtils.copyFile(
                                it?.realPath,
                                FileUtils.tempDir,
                                "IMAGE_${System.currentTimeMillis()}_${it?.id}.jpg"
                            )
                            // realPath is overwritten so that chooseImageResult reports the copy
                            // rather than the album original.
                            it?.realPath = newPath
                        }
                        chooseImageResult(callbackContext, action, result)
                    }

                    override fun onCancel() {
                        chooseImageResult(callbackContext, action, null)
                    }
                })
        }
        return true
    }
    private fun chooseImageResult(
        callbackContext: CallbackContext,
        action: String,
        result: ArrayList<LocalMedia>?
    ) {
        // A null list stands for a cancel and becomes "chooseImage:fail cancel".
        if (result == null) {
            handleActionFail(action, "cancel", callbackContext)
        } else {
            // Both arrays gain one entry per item in the same order, so tempFilePaths[i] equals
            // tempFiles[i].path.
            val tempFilePaths = JSONArray()
            val tempFiles = JSONArray()
            result.forEach { x: LocalMedia? ->
                val obj = JSONObject()
                obj.put("path", FileUtils.toLocalUrl(x!!.realPath))
                obj.put("size", x.size)
                obj.put("width", x.width)
                obj.put("height", x.height)
                tempFiles.put(obj)
                tempFilePaths.put(FileUtils.toLocalUrl(x.realPath.toString()))
            }
            val data = JSONObject()
            data.put("tempFilePaths", tempFilePaths)
            data.put("tempFiles", tempFiles)
            // The reply looks like {code, msg: "success", data: {tempFilePaths: [...], tempFiles:
            // [{path, size, width, height}, ...]}}.
            callbackContext.success(wrapData(data))
        }
    }

    @Throws(JSONException::class)
    private fun chooseVideo(
        args: CordovaArgs,
        activity: RxFragmentActivity,
        callbackContext: CallbackContext,
        action: String
    ): Boolean {
        val params = args.getJSONObject(0)
        // A missing maxDuration reads as 0 and is stored in PictureConfig as it is.
        val maxDuration = params.optInt("maxDuration")
        val sourceType = params.optJSONArray("sourceType")
        val src = sourceType[0]
        if (src == "camera") {
            // The maximum duration is set on the shared PictureConfig instance, so it remains in
            // force for later camera captures.
            PictureConfig.getInstance().setRecordSeconds(maxDuration)
            PictureSelector.create(activity)
                .openCamera(SelectMimeType.ofVideo())
                .setRecordVideoMaxSecond(PictureConfig.getInstance().recordSeconds)
                .setVideoQuality(PictureConfig.getInstance().getVideoQuality())
                .forResult(object : OnResultCallbackListener<LocalMedia> {
                    override fun onResult(result: ArrayList<LocalMedia>) {
                        chooseVideoResult(callbackContext, action, result)
                    }

                    override fun onCancel() {
                        chooseVideoResult(callbackContext, action, null)
                    }
                })
        } else if (src == "album") {
            // Unlike the image album path, no maximum selection count is set here.
            PictureSelector.create(activity)
                .openGallery(SelectMimeType.ofVideo())
                .setImageEngine(ImageLoader.getInstance())
                .isDisplayCamera(false)
                .setVideoQuality(PictureConfig.getInstance().getVideoQuality())
                .forResult(object : OnResultCallbackListener<LocalMedia> {
                    override fun onResult(result: ArrayList<LocalMedia>?) {
                        // Copy each picked file into the default directory
                        result?.forEach {
                            val newPath = FileUtils.copyFile(
                                it?.realPath,
                                FileUtils.tempDir,
                                "VIDEO_${System.currentTimeMillis()}_${it?.id}.mp4"
                            )
                            // As with images, the copy's path replaces realPath before the result
                            // is built.
                            it?.realPath = newPath
                        }
                        chooseVideoResult(callbackContext, action, result)
                    }

                    override fun onCancel() {
                        chooseVideoResult(callbackContext, action, null)
                    }
                })
        }
        return true
    }
    private fun chooseVideoResult(
        callbackContext: CallbackContext,
        action: String,
        result: ArrayList<LocalMedia>?
    ) {
        if (result == null) {
            // A cancel here becomes "chooseVideo:fail cancel".
            handleActionFail(action, "cancel", callbackContext)
        } else {
            val tempFilePaths = JSONArray()
            val tempFiles = JSONArray()
            // Each entry adds duration and cover to the image fields, and tempFilePaths again
            // mirrors the path values in order.
            result.forEach { x: LocalMedia? ->
                val obj = JSONObject()
                obj.put("path", FileUtils.toLocalUrl(x!!.realPath))
                obj.put("size", x.size)
                obj.put("duration", x.duration)
                obj.put("width", x.width)
                obj.put("height", x.height)
                // The cover uses the video thumbnail path, passed through the same path-URL
                // conversion as the video itself.
                // PictureSelector makes no thumbnail unless asked to: no thumbnail, an empty cover.
                obj.put("cover", FileUtils.toLocalUrl(x.videoThumbnailPath.orEmpty()))
                tempFiles.put(obj)
                tempFilePaths.put(FileUtils.toLocalUrl(x.realPath))
            }
            val data = JSONObject()
            data.put("tempFilePaths", tempFilePaths)
            data.put("tempFiles", tempFiles)
            callbackContext.success(wrapData(data))
        }
    }
    private fun previewVideo(
        args: CordovaArgs,
        activity: RxFragmentActivity,
        callbackContext: CallbackContext
    ): Boolean {
        val params = args.getJSONObject(0)
        val json = params.toString()
        // The whole option object is serialized again and handed to JsonUtil to build a VideoBean
        // for the player screen; callbackContext gets no reply.
        val bean = JsonUtil.fromJson(json, VideoBean::class.java)
        VideoPlayerActivity.start(activity, bean)
        return true
    }

    private fun saveImageToPhotosAlbum(
        args: CordovaArgs,
        activity: RxFragmentActivity,
        callbackContext: CallbackContext,
        action: String
    ): Boolean {
        val params: JSONObject = args.getJSONObject(0)
        val filePath = params.optString("filePath")
        // AlbumSaver reports success as a boolean. The reply's data is the filePath string exactly
        // as received, with no URL conversion.
        val isSuccess = AlbumSaver.saveImage(activity, filePath)
        if (isSuccess) {
            val data = wrapData(filePath)
            // The log tag combines the class and action, for example
            // "Media-saveImageToPhotosAlbum".
            Logger.logDebugByTag(Media::class.java.simpleName + "-" + action, data.toString())
            callbackContext.success(data)
        } else {
            handleActionFail(action, "IO错误异常", callbackContext)
        }
        return true
    }

    private fun saveVideoToPhotosAlbum(
        args: CordovaArgs,
        activity: RxFragmentActivity,
        callbackContext: CallbackContext,
        action: String
    ): Boolean {
        val params: JSONObject = args.getJSONObject(0)
        val filePath = params.optString("filePath")
        // This mirrors saveImageToPhotosAlbum but calls saveVideo; the reply and failure text
        // follow the same pattern.
        val isSuccess = AlbumSaver.saveVideo(activity, filePath)
        if (isSuccess) {
            val data = wrapData(filePath)
            Logger.logDebugByTag(Media::class.java.simpleName + "-" + action, data.toString())
            callbackContext.success(data)
        } else {
            handleActionFail(action, "IO错误异常", callbackContext)
        }
        return true
    }

    @Throws(JSONException::class)
    private fun waterMark(
        args: CordovaArgs,
        activity: RxFragmentActivity,
        callbackContext: CallbackContext
    ): Boolean {
        val params: JSONObject = args.getJSONObject(0)
        val filePath = params.optString("filePath")
        val text = params.optString("text")
        val fontSize = params.optInt("fontSize")
        val color = params.optString("color")
        val padding = params.optInt("padding")
        val position = params.optString("position")
        // filePath arrives as a local URL and is turned back into a file path before decoding.
        val bitmap = BitmapDecoder.decode(activity, FileUtils.fromLocalUrl(filePath))
        // Color.parseColor throws IllegalArgumentException for an unrecognized string, and the
        // non-null check below throws if decoding returned null. Both happen synchronously, so
        // execute turns them into an error reply.
        val colorRes = Color.parseColor(color)
        bitmap!!
        // Each of the four corner names selects a corner drawer that uses padding as both the
        // horizontal and the vertical offset. Any other position, including a missing one, centers
        // the text and ignores padding.
        val newBitmap = when (position) {
            "left-top" -> {
                TextWatermark.drawTextTopLeft(
                    activity,
                    bitmap,
                    text,
                    fontSize,
                    colorRes,
                    padding,
                    padding
                )
            }
            "right-top" -> {
                TextWatermark.drawTextTopRight(
                    activity,
                    bitmap,
                    text,
                    fontSize,
                    colorRes,
                    padding,
                    padding
                )
            }
            "left-bottom" -> {
                TextWatermark.drawTextBottomLeft(
                    activity,
                    bitmap,
                    text,
                    fontSize,
                    colorRes,
                    padding,
                    padding
                )
            }
            "right-bottom" -> {
                TextWatermark.drawTextBottomRight(
                    activity,
                    bitmap,
                    text,
                    fontSize,
                    colorRes,
                    padding,
                    padding
                )
            }
            else -> {
                TextWatermark.drawTextCentered(activity, bitmap, text, fontSize, colorRes)
            }
        }
        val pathFile = FileUtils.tempDir
        // The result is written to a new file in tempDir at quality 100, and its local URL is
        // returned under data.filePath.
        val file = FileUtils.createTempImageFile(pathFile)
        ImageSaver.saveBitmap(newBitmap, file, 100)
        val localPath = file.absolutePath
        val path = FileUtils.toLocalUrl(localPath)
        callbackContext.success(wrapData(JSONObject().put("filePath", path)))
        return true
    }

    private fun cropImage(args: CordovaArgs, activity: RxFragmentActivity): Boolean {
        val params: JSONObject = args.getJSONObject(0)
        val filePath = params.optString("filePath")
        val widthRatio = params.optString("widthRatio")
        val heightRatio = params.optString("heightRatio")
        // widthRatio and heightRatio are read as strings and converted with toFloat, so a missing
        // or non-numeric value throws NumberFormatException and execute reports a failure.
        // The crop screen's result comes back to onActivityResult.
        cordova.setActivityResultCallback(this)
        // Cordova routes this plugin's activity results here because of the callback set above.
        // Ratio strings such as "16" and "9" reach the cropper as 16.0f and 9.0f.
        mCutPath = ImageCropper.cropImage(
            activity,
            FileUtils.fromLocalUrl(filePath), "",
            widthRatio.toFloat(),
            heightRatio.toFloat()
        )
        // No callback is sent here; onActivityResult answers mCropCallbackContext with mCutPath,
        // the path returned by the crop call.
        return true
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        // Results that arrive with no stored crop callback are ignored. requestCode and intent are
        // not examined, so any result routed to this plugin is treated as the crop outcome.
        val context = mCropCallbackContext ?: return
        // Success needs both RESULT_OK and a path from cropImage; anything else, such as backing
        // out of the crop screen, yields "cropImage:fail cancel".
        if (resultCode == Activity.RESULT_OK && mCutPath != null) {
            context.success(wrapData(JSONObject().put("filePath", FileUtils.toLocalUrl(mCutPath!!))))
        } else {
            handleActionFail("cropImage", "cancel", context)
        }
    }

    /**
     * 包装返回数据
     * @param tempFilePaths    按要求产生的json数据
     * @return    符合要求的json数据
     */
    private fun wrapData(tempFilePaths: JSONObject): JSONObject{
        // A success reply carries code from AppConfig.getSuccessCode, msg "success" and data; here
        // data is a nested object.
        val map = mapOf<String, Any>(
            "code" to AppConfig.getSuccessCode(),
            "msg" to "success",
            "data" to tempFilePaths
        )
        return JSONObject(map)
    }

    private fun wrapFailData(msg: String): JSONObject {
        // A failure reply carries only code and msg, with no data key.
        val map = mapOf<String, Any>(
            "code" to AppConfig.getFailCode(),
            "msg" to msg
        )
        return JSONObject(map)
    }

    private fun wrapData(tempFilePaths: String): JSONObject {
        // This builds the same envelope as the object overload, but data is a plain string, as the
        // album savers use it.
        val map = mapOf<String, Any>(
            "code" to AppConfig.getSuccessCode(),
            "msg" to "success",
            "data" to tempFilePaths
        )
        return JSONObject(map)
    }


    override fun pluginInitialize() {
        super.pluginInitialize()
        webActivity = cordova.activity as CordovaWebViewActivity
        // The plugin is registered as an event subscriber at initialization and leaves at onDestroy.
        EventBus.getDefault().register(this)
    }

    override fun onDestroy() {
        // This undoes the register call in pluginInitialize, so EventBus stops delivering to this
        // plugin once it is destroyed.
        EventBus.getDefault().unregister(this)
        super.onDestroy()
    }

    /**
     * The decision is left entirely to the base class.
     */
    override fun shouldAllowBridgeAccess(url: String?): Boolean? {
        return super.shouldAllowBridgeAccess(url)
    }

    /**
     * Runs on the main thread for each ClassSet posted while the plugin is registered.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun receiveEvent(event: ClassSet) {
        for (c in event.targetClasses) {
            if (c == Media::class.java) {
            }
        }
    }
}
