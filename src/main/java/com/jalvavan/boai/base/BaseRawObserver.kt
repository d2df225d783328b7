/*
 * RxJava observer for string responses that routes each emission to onSuccess or onFail. onNext
 * passes any bracket-wrapped string unchanged to onSuccess, and it logs anything else before
 * failing with code 1000. onError maps every stream error to code 2000, choosing a timeout
 * message, the exception's own message, or a generic network message.
 */
package com.jalvavan.boai.base

import app.media.Logger
import com.jalvavan.boai.api.XError
import io.reactivex.Observer
import io.reactivex.disposables.Disposable
import org.json.JSONException
import org.json.JSONObject
import java.net.SocketTimeoutException

abstract class BaseRawObserver : Observer<String> {
    private var disposable: Disposable? = null

    /**
     * Checks only the first and last characters: "{x}" and "[1]" pass, while " {}" with a leading
     * space or an empty string fail.
     */
    private fun isJsonValid(jsonStr: String): Boolean {
        return if (jsonStr.startsWith("{") && jsonStr.endsWith("}")) {
            true
        } else jsonStr.startsWith("[") && jsonStr.endsWith("]")
    }

    constructor() {}

    override fun onComplete() {}
    override fun onSubscribe(d: Disposable) {
        disposable = d
    }

    override fun onNext(t: String) {
        if (isJsonValid(t)) {
            // Only object strings become a JSONObject; arrays get an empty one, and a malformed
            // object string throws here before onSuccess runs.
            val rawJson = if (t.startsWith("{")) JSONObject(t) else JSONObject()
            val success = rawJson.optBoolean("success")
            val code = rawJson.optString("code")
            val msg = rawJson.optString("msg")
            onSuccess(t)
        } else {
            Logger.logErrorByClass(this, t)
            onFail(XError("1000", "服务器异常"))
        }
    }

    override fun onError(e: Throwable) {
        e.printStackTrace()
        if (e is SocketTimeoutException) {
            onFail(XError("2000", "当前网络状态不好"))
        } else {
            if (e.message != null) {
                onFail(XError("2000", e.message!!))
            } else {
                onFail(XError("2000", "网络异常"))
            }
        }
    }

    @Throws(JSONException::class)
    abstract fun onSuccess(response: String?)
    abstract fun onFail(e: XError)
}
