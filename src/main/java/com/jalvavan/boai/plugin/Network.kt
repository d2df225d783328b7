/*
 * Exposes a Cordova plugin that lets web content make HTTP requests, upload one file as multipart
 * form data and download a file, all through the app's Retrofit services. execute routes on the
 * action name to sxRequest, uploadFile or downloadFile. Each reads its options from the first JSON
 * object argument, checks the activity and any paths, then starts an RxJava chain that works on
 * the io scheduler and answers on the main thread. Every answer goes back through the
 * CallbackContext as a JSON envelope from wrapData or, through handleActionFail, from
 * wrapFailData. The download path shares one field with execute, which must store the callback
 * context before the download starts.
 */
package com.jalvavan.boai.plugin

import android.text.TextUtils
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity as RxFragmentActivity
import androidx.lifecycle.Lifecycle
import app.config.AppConfig
import app.media.ActivityUtils
import app.media.FileUtils
import app.media.Logger
import app.media.ToastUtil
import app.network.ServiceProvider
import app.storage.FileDownloader
import app.storage.StorageManager
import com.jalvavan.boai.api.XError
import com.jalvavan.boai.application.BoxApplication
import com.jalvavan.boai.base.BaseRawObserver
import com.jalvavan.boai.ui.activity.CordovaWebViewActivity
import com.trello.lifecycle2.android.lifecycle.AndroidLifecycle
import io.reactivex.Observer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import retrofit2.Response
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import org.apache.cordova.CallbackContext
import org.apache.cordova.CordovaArgs
import org.apache.cordova.CordovaPlugin
import org.json.JSONException
import org.json.JSONObject
import java.io.File
import java.util.LinkedHashMap
import java.util.Locale

class Network : CordovaPlugin() {

    private var webActivity: CordovaWebViewActivity? = null

    override fun pluginInitialize() {
        super.pluginInitialize()

        // The cast throws ClassCastException when the hosting activity is not a
        // CordovaWebViewActivity, so the plugin only initializes inside that activity.
        webActivity = cordova.activity as CordovaWebViewActivity
    }

    /**
     * Set by execute for "downloadFile" before downloadFile runs; reading it earlier throws
     * UninitializedPropertyAccessException because it is lateinit.
     */
    private lateinit var mDownloadFileCallbackContext: CallbackContext

    override fun shouldAllowBridgeAccess(url: String): Boolean? {
        return super.shouldAllowBridgeAccess(url)
    }

    /**
     * Unknown actions get a "<action>:fail miss" error and then fall through to the base class's
     * execute, whose result is returned. Any exception, such as a JSONException for a missing
     * option, becomes an error callback carrying the exception text, and execute returns true.
     */
    override fun execute(action: String, args: CordovaArgs, callbackContext: CallbackContext): Boolean {
        val activity: RxFragmentActivity = cordova.activity
        try {
            when (action) {
                "downloadFile" -> {
                    // Stored before the call because the private downloadFile overload reads the
                    // context from this field, not from a parameter.
                    mDownloadFileCallbackContext = callbackContext
                    return downloadFile(args, activity, callbackContext, action)
                }
                "uploadFile" -> return uploadFile(args, activity, callbackContext, action)
                "request" -> return sxRequest(args, activity, callbackContext, action)
                else -> handleActionFail(action, "miss", callbackContext)
            }
            return super.execute(action, args, callbackContext)
        } catch (ex: Exception) {
            handleActionFail(action, "" + ex, callbackContext)
            return true
        }
    }

    @Throws(JSONException::class)
    private fun sxRequest(data: CordovaArgs, activity: RxFragmentActivity, callbackContext: CallbackContext, action: String): Boolean {
        // url, data, header and method are required: getString and getJSONObject throw
        // JSONException when they are absent, and execute turns that into an error callback.
        val url = data.getJSONObject(0).getString("url")
        val paramsJson = data.getJSONObject(0).getJSONObject("data")
        val params = jsonObject2Map(paramsJson)
        //请求头
        val headerJson = data.getJSONObject(0).getJSONObject("header")
        val headerParams = jsonObject2Map(headerJson)
        //请求时效
        var timeout: String? = data.getJSONObject(0).optString("timeout")
        if (timeout == null) {
            timeout = "6000"
        }
        //请求方式
        var method: String = data.getJSONObject(0).getString("method")
        // org.json's optString gives "" for a missing key, so an absent timeout takes the 60000
        // branch. A timeout of "3000" puts "3000" under all three timeout keys, which go to the
        // service along with the caller's headers.
        if (!TextUtils.isEmpty(timeout)) {
            headerParams["CONNECT_TIMEOUT"] = timeout
            headerParams["READ_TIMEOUT"] = timeout
            headerParams["WRITE_TIMEOUT"] = timeout
        } else {
            headerParams["CONNECT_TIMEOUT"] = "60000"
            headerParams["READ_TIMEOUT"] = "60000"
            headerParams["WRITE_TIMEOUT"] = "60000"
        }
        // When the activity check fails, this returns true and never answers the callback.
        if (!ActivityUtils.isAvailable(activity)) {
            return true
        }
        // Uppercasing lets "get" match "GET". A verb such as PUT gets "request:fail unsupported
        // method PUT".
        when (method.toUpperCase(Locale.getDefault())) {
            "OPTIONS" -> {
                optionsRequest(url, params, headerParams, "", activity, callbackContext, action)
            }
            "HEAD" -> {
                headRequest(url, params, headerParams, "", activity, callbackContext, action)
            }
            "GET" -> {
                getRequest(url, params, headerParams, "", activity, callbackContext,action)
            }
            "POST" -> {
                postRequest(url, params, headerParams, "", activity, callbackContext, action)
            }
            else -> handleActionFail(action, "unsupported method $method", callbackContext)
        }

        return true
    }


    /**
     * Sends the params map as form fields, then hands the text body to answerJson.
     * bindUntilEvent(ON_DESTROY) disposes the chain when the activity is destroyed, so no callback
     * fires after that.
     */
    private fun postRequest(
        url: String,
        data: Map<String, String>,
        headers: Map<String, String>,
        otherInfo: String,
        activity: RxFragmentActivity,
        callbackContext: CallbackContext,
        action: String
    ) {
        ServiceProvider.apiService.postForm(
            url,
            data, headers
        ).compose(AndroidLifecycle.createLifecycleProvider(activity).bindUntilEvent(Lifecycle.Event.ON_DESTROY))
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<String> {

                override fun onError(t: Throwable) {
                    handleActionFail(action, "" + t.message, callbackContext)
                }

                override fun onNext(t: String) {
                    answerJson(t, action, callbackContext)
                }

                // The Disposable is not kept, so only the lifecycle binding can end the request
                // early.
                override fun onSubscribe(d: Disposable) {
                }

                override fun onComplete() {
                }
            })
    }

    @Throws(JSONException::class)
    private fun jsonObject2Map(json: JSONObject): MutableMap<String, String> {
        val map: MutableMap<String, String> = LinkedHashMap()
        val it: Iterator<*> = json.keys()
        while (it.hasNext()) {
            val key = it.next().toString()
            val value = json.getString(key)
            map[key] = value
        }
        return map
    }

    /**
     * Sends params as the query string. The Response status and headers are not passed on: any
     * emitted Response is answered with the success envelope around an empty data object.
     */
    private fun headRequest(
        url: String, data: Map<String, String>,
        headers: Map<String, String>,
        otherInfo: String,
        activity: RxFragmentActivity,
        callbackContext: CallbackContext,
        action: String
    ) {

        ServiceProvider.apiService.headWithQuery(url, data, headers)
            .compose(AndroidLifecycle.createLifecycleProvider(activity).bindUntilEvent(Lifecycle.Event.ON_DESTROY))
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<Response<Void>> {

                override fun onError(t: Throwable) {
                    handleActionFail(action, "" + t.message, callbackContext)
                }

                override fun onNext(t: Response<Void>) {
                    // A HEAD reply has no body.
                    callbackContext.success(wrapData(JSONObject()))
                }

                override fun onSubscribe(d: Disposable) {
                }

                override fun onComplete() {
                }
            })
    }

    /**
     * Works the same way as getRequest, with the OPTIONS service call, and parses the body through
     * answerJson.
     */
    private fun optionsRequest(
        url: String, data: Map<String, String>,
        headers: Map<String, String>,
        otherInfo: String,
        activity: RxFragmentActivity,
        callbackContext: CallbackContext,
        action: String
    ) {
        ServiceProvider.apiService.optionsWithQuery(url, data, headers)
            .compose(AndroidLifecycle.createLifecycleProvider(activity).bindUntilEvent(Lifecycle.Event.ON_DESTROY))
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<String> {

                override fun onError(t: Throwable) {
                    handleActionFail(action, "" + t.message, callbackContext)
                }

                override fun onNext(t: String) {
                    answerJson(t, action, callbackContext)
                }

                override fun onSubscribe(d: Disposable) {
                }

                override fun onComplete() {
                }
            })
    }

    /**
     * Sends params as query parameters. A body that parses as a JSON object becomes the data of
     * the success envelope; a network error reaches onError and becomes an error callback.
     */
    private fun getRequest(
        url: String, data: Map<String, String>,
        headers: Map<String, String>,
        otherInfo: String,
        activity: RxFragmentActivity,
        callbackContext: CallbackContext,
        action: String
    ) {
        ServiceProvider.apiService.getWithQuery(url, data, headers)
            .compose(AndroidLifecycle.createLifecycleProvider(activity).bindUntilEvent(Lifecycle.Event.ON_DESTROY))
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<String> {

                override fun onError(t: Throwable) {
                    handleActionFail(action, "" + t.message, callbackContext)
                }

                override fun onNext(t: String) {
                    answerJson(t, action, callbackContext)
                }

                override fun onSubscribe(d: Disposable) {
                }

                override fun onComplete() {
                }
            })
    }

    /**
     * Builds the error message as "<action>:fail <detail>", for example "uploadFile:fail invalid
     * filePath", and sends it inside wrapFailData's envelope.
     */
    internal fun handleActionFail(
        action: String,
        errorMessage: String,
        callbackContext: CallbackContext
    ) {
        callbackContext.error(wrapFailData("$action:fail $errorMessage"))
    }


    /** Answers the body as the data; a body that is not a JSON object is a failed request. */
    private fun answerJson(t: String?, action: String, callbackContext: CallbackContext) {
        try {
            callbackContext.success(wrapData(JSONObject(t)))
        } catch (e: JSONException) {
            handleActionFail(action, "" + e.message, callbackContext)
        }
    }

    /**
     * Produces {"code": success code, "msg": "success", "data": data}. A body of {"a":1} is
     * answered as data {"a":1}, while a body like [1,2] makes answerJson throw and report a
     * failure.
     */
    internal fun wrapData(data: JSONObject): JSONObject {
        val result = LinkedHashMap<String, Any>()
        result["code"] = AppConfig.getSuccessCode()
        result["msg"] = "success"
        result["data"] = data
        return JSONObject(result)
    }

    /**
     * Has no data key. code comes from AppConfig's fail code and msg holds the whole failure text.
     */
    private fun wrapFailData(str: String): JSONObject {
        val result = LinkedHashMap<String, Any>()
        result["code"] = AppConfig.getFailCode()
        result["msg"] = str
        return JSONObject(result)
    }

    /**
     * Reads url, filePath and header, with the same timeout rules as sxRequest. It then checks
     * that the file exists and lies inside storage, and posts it as a single part named "file".
     */
    @Throws(JSONException::class)
    private fun uploadFile(
        data: CordovaArgs, activity: RxFragmentActivity,
        callbackContext: CallbackContext,
        action: String
    ): Boolean {

        val url = data.getJSONObject(0).getString("url")
        val filePath = data.getJSONObject(0).getString("filePath")
        val headerJson = data.getJSONObject(0).getJSONObject("header")
        val headerParams = jsonObject2Map(headerJson)
        //请求时效
        var timeout: String? = data.getJSONObject(0).optString("timeout")
        if (timeout == null) {
            timeout = "6000"
        }
        if (!TextUtils.isEmpty(timeout)) {
            headerParams["CONNECT_TIMEOUT"] = timeout
            headerParams["READ_TIMEOUT"] = timeout
            headerParams["WRITE_TIMEOUT"] = timeout
        } else {
            headerParams["CONNECT_TIMEOUT"] = "60000"
            headerParams["READ_TIMEOUT"] = "60000"
            headerParams["WRITE_TIMEOUT"] = "60000"
        }

        if (!ActivityUtils.isAvailable(activity)) {
            return true
        }

        // filePath arrives as a local URL and is converted to a file path before it is checked.
        val file = File(FileUtils.fromLocalUrl(filePath))

        // A missing file shows a long toast and sends the same text as the error, and this branch
        // returns false.
        if (!file.exists()) {
            ToastUtil.showToast("\u6587\u4ef6\u4e0d\u5b58\u5728", Toast.LENGTH_LONG)
            handleActionFail(action, "\u6587\u4ef6\u4e0d\u5b58\u5728", callbackContext)
            return false
        }

        // The storage check runs only after the file is known to exist. A file outside storage is
        // rejected with "invalid filePath" and never uploaded.
        if (!FileUtils.isInsideStorage(file.path)) {
            handleActionFail(action, "invalid filePath", callbackContext)
            return true
        }

        val mediaType = "multipart/form-data"

        val partList = mutableListOf<MultipartBody.Part>()
        partList.add(fileToMultipartBodyPart("file", file, mediaType))

        ServiceProvider.apiService
            .postMultipart(url, partList, headerParams)
            .compose(AndroidLifecycle.createLifecycleProvider(activity).bindUntilEvent(Lifecycle.Event.ON_DESTROY))
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : BaseRawObserver() {

                // BaseRawObserver reports failures as XError, and its msg becomes the error
                // detail. A successful raw body goes through answerJson like the other requests.
                override fun onFail(xe: XError) {
                    handleActionFail(action, xe.msg, callbackContext)
                }

                @Throws(JSONException::class)
                override fun onSuccess(data: String?) {
                    answerJson(data, action, callbackContext)
                }
            })

        return true
    }


    /**
     * The part carries the file's own name as its filename. toMediaTypeOrNull gives null for a
     * malformed media type string.
     */
    fun fileToMultipartBodyPart(name: String, file: File, mediaType: String): MultipartBody.Part {
        val reqFile = file.asRequestBody(mediaType.toMediaTypeOrNull())
        return MultipartBody.Part.createFormData(name, file.name, reqFile)
    }


    @Throws(JSONException::class)
    private fun downloadFile(
        data: CordovaArgs,
        activity: RxFragmentActivity,
        callbackContext: CallbackContext,
        action: String
    ): Boolean{
        // By default the name after the last "/" is appended directly to the temp dir path, so a
        // URL ending in "/docs/report.pdf" saves as tempDirPath + "report.pdf". A URL with no "/"
        // uses the whole URL, because lastIndexOf returns -1.
        val fileUrl = data.getJSONObject(0).getString("url")
        val folder = StorageManager.tempDirPath
        var baseFolder: String = folder
        var filePath = folder + fileUrl.substring(fileUrl.lastIndexOf("/") + 1)

        if (data.getJSONObject(0).has("filePath")) {
            val fileName = data.getJSONObject(0).getString("filePath")
            // With a filePath option, the base folder becomes the app's external files dir and the
            // path is that folder, a separator and the given name.
            baseFolder = BoxApplication.requireInstance().getExternalFilesDir(null)?.absolutePath.toString()
            filePath = baseFolder + File.separator + fileName
        }

        // The containment check runs before the activity check, so an invalid path is reported
        // even when the activity is unavailable.
        if (!FileUtils.isInsideFolder(baseFolder, filePath)) {
            handleActionFail(action, "invalid filePath", callbackContext)
            return true
        }

        if (!ActivityUtils.isAvailable(activity)) {
            return true
        }

        // Always answers true here; success or failure arrives later through the stored callback
        // context.
        downloadFile(fileUrl, filePath, action)
        return true
    }

    private fun downloadFile(
        url: String, filePath: String,
        action: String
    ) {
        // Copying the field into a local value ties this download to its own context, even if a
        // later "downloadFile" call overwrites the field before this one ends.
        val callbackContext = mDownloadFileCallbackContext
        //带进度下载
        ServiceProvider.certService.downloadFile(url)
            .subscribeOn(Schedulers.io()).map {
                FileDownloader.download(
                    it,
                    filePath,
                    object : FileDownloader.DownloadListener {
                        // Progress and errors from the listener are only logged; the caller learns
                        // the outcome from the Boolean or from onError.
                        override fun onStartDownload() {
                            Logger.logDebugByClass(this@Network, "onStartDownload")
                        }

                        override fun onDownload(percent: Double) {
                            Logger.logDebugByClass(this@Network, "onDownload------$percent")
                        }

                        override fun onFinishDownload() {
                            Logger.logDebugByClass(this@Network, "onFinishDownload")
                        }

                        override fun onDownloadError(e: Exception?) {
                            Logger.logDebugByClass(this@Network, "onDownloadError")
                            e?.printStackTrace()
                        }
                    }
                )
            }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<Boolean> {
                override fun onSubscribe(d: Disposable) {
                    Logger.logDebugByClass(this@Network, "onSubscribe")
                }

                // Failures of the network call, or exceptions thrown inside map, arrive here as
                // "downloadFile:fail <message>".
                override fun onError(e: Throwable) {
                    Logger.logDebugByClass(this@Network, "onError")
                    handleActionFail(action, "" + e.message, callbackContext)
                }

                override fun onComplete() {
                    Logger.logDebugByClass(this@Network, "onComplete")
                }

                override fun onNext(aBoolean: Boolean) {
                    Logger.logDebugByClass(this@Network, "onNext----" + aBoolean)
                    // A false result from FileDownloader is reported as "write failed", and no
                    // success is sent.
                    if (!aBoolean) return handleActionFail(action, "write failed", callbackContext)
                    val downloadJson = JSONObject()
                    downloadJson.put("statusCode", 200)
                    // statusCode is always 200 here. The returned filePath is
                    // StorageManager.baseUrl prefixed to the local path, not the bare file system
                    // path.
                    downloadJson.put("filePath", StorageManager.baseUrl + filePath)
                    val resultJson = wrapData(downloadJson)
                    callbackContext.success(resultJson)
                }
            })
    }


}
