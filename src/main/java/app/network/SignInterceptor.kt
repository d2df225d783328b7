/*
 * Signs outgoing GET queries and form bodies and stamps every request with device and app headers.
 * intercept gathers the non-empty query parameters or form fields into a map. signParams then adds
 * a timestamp t and an MD5 apiSign computed over the sorted parameters plus the client id, and the
 * result is written back into the URL or a rebuilt form. The final header set is copied into
 * lastHeaders before the request proceeds.
 */
package app.network

import android.text.TextUtils
import com.jalvavan.boai.application.BoxApplication
import app.config.AppConfig
import app.media.DeviceInfo
import app.media.Logger
import app.sign.Md5Hasher
import java.util.TreeSet
import okhttp3.FormBody
import okhttp3.Headers
import okhttp3.HttpUrl
import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response

/**
 * 请求签名及公共请求头拦截器
 */
class SignInterceptor : Interceptor {

    companion object {
        /**
         * This field is replaced with a new map on every intercepted request, so it holds the
         * headers of the most recent one, shared by all instances.
         */
        var lastHeaders: MutableMap<String, Any>? = null
    }

    /**
     * 参与 sign 生成规则
     * apiSign除外，其余参数（含 apiKey）都参与生成sign
     */
    fun signParams(originMap: MutableMap<String, String>): MutableMap<String, String> {
        // A missing or empty t gets the current epoch milliseconds, so each call without t
        // produces a different signature.
        if (!originMap.containsKey("t") || TextUtils.isEmpty(originMap["t"]))
            originMap["t"] = System.currentTimeMillis().toString()

        if (originMap.containsKey("apiSign")) originMap.remove("apiSign")

        originMap["apiKey"] = AppConfig.clientId

        // For example, {b=2, a=1} with t=123 sorts to a, apiKey, b, t and yields
        // a=1,apiKey=<clientId>,b=2,t=123 for hashing. apiKey and t are always present, so the set
        // is never empty and the first next() cannot fail.
        val sortedKeys = TreeSet(originMap.keys)

        val canonicalized_query_string = StringBuffer()

        val iterator = sortedKeys.iterator()

        val key = iterator.next()

        // The first sorted key is appended whatever its value, while later keys are skipped when
        // their value is null, empty or the text null.
        canonicalized_query_string.append(key).append("=").append(originMap[key])

        while (iterator.hasNext()) {
            val k = iterator.next()
            if (originMap[k] != null && !originMap[k].equals("") && originMap[k] != "null") {
                canonicalized_query_string.append(",").append(k).append("=")
                    .append(originMap[k])
            }
        }

        // 日志中隐藏 apiKey 的值
        val logSource = canonicalized_query_string.toString().replace("apiKey=${originMap["apiKey"]}", "apiKey=***")
        // Only the logged text is masked, and the string that gets hashed still contains the real
        // apiKey.
        Logger.logDebugByTag("source", "before md5:$logSource  thred:${Thread.currentThread().id}")
        // 调用md5加密类加密数据
        val md5 = Md5Hasher.md5Hex(canonicalized_query_string.toString())
        Logger.logDebugByTag("source", "after md5:$md5  thred:${Thread.currentThread().id}")
        // 重新设置sign
        originMap["apiSign"] = md5
        // 移除 apiKey
        originMap.remove("apiKey")

        // apiKey takes part in the hash but is removed, so the map carries t and apiSign without
        // the key. It is the same object passed in, which is why intercept can cast the result
        // back to HashMap.
        return originMap
    }


     override fun intercept(chain: Interceptor.Chain): Response {

        val builder: Request.Builder = chain.request().newBuilder()

        val request = chain.request()

        val httpUrl = request.url
        val apiUrlBuilder: HttpUrl.Builder = httpUrl.newBuilder()

        var headerMap: HashMap<String, String> = hashMapOf()

        // For GET, query parameters with empty values are left out of the signature. Only keys not
        // already in the URL, such as a newly added t and apiSign, are appended to it.
        if (request.method == "GET") {
            val queryParameterNames = httpUrl.queryParameterNames
            queryParameterNames.forEach { name ->
                val value = httpUrl.queryParameter(name)
                if (!TextUtils.isEmpty(value))
                    headerMap[name] = value!!
            }

            headerMap = signParams(headerMap) as HashMap<String, String>

            headerMap.forEach { entry ->
                // 已存在的QueryParameter不再添加
                if (!queryParameterNames.contains(entry.key)) {
                    apiUrlBuilder.addQueryParameter(entry.key, entry.value)
                }
            }

            builder.url(apiUrlBuilder.build())
        } else {
            val formBody = request.body
            // Only FormBody requests are re-signed, and other bodies, multipart included, keep
            // their content and only get the headers below. Repeated field names collapse to their
            // last value, and the rebuilt form follows HashMap iteration order.
            if (formBody is FormBody) {
                (0 until formBody.size).forEach { i ->
                    headerMap[formBody.name(i)] = formBody.value(i)
                }

                val builderForm = FormBody.Builder()

                headerMap = signParams(headerMap) as HashMap<String, String>

                headerMap.forEach { entry ->
                    builderForm.add(entry.key, entry.value)
                }
                builder.method(request.method, builderForm.build())
            }
        }

        // These headers are added for every method, whether or not parameters were signed.
        builder.addHeader("source-terminal", DeviceInfo.getPlatformId())
            .addHeader("terminal-type", DeviceInfo.getDeviceType())
            .addHeader("app-name", BoxApplication.requireInstance().getString(DeviceInfo.getResId()))
            .addHeader("os-name", DeviceInfo.getPlatform())
            .addHeader("device-model", android.os.Build.BRAND + " " + android.os.Build.MODEL)
            .addHeader("app-version-code", DeviceInfo.getVersionCode().toString())
            .addHeader("app-version-name", DeviceInfo.getVersionName())
            .addHeader("app-id", DeviceInfo.getPackageName())
            .addHeader("os-version", android.os.Build.VERSION.RELEASE)
            .addHeader("device-mac", DeviceInfo.getWlanMac())
            .addHeader("device-imei", DeviceInfo.getDeviceId())
            .addHeader("device-number", DeviceInfo.getAndroidId())



        //缓存上一次header
        SignInterceptor.lastHeaders = HashMap()
        val headers: Headers =  builder.build().headers
        val length: Int = headers.size
        if (length > 0) {
            for (i: Int in 0 until length) {
                val name: String = headers.name(i)
                // headers[name] returns the last value for a name, so a repeated header name keeps
                // a single entry in lastHeaders.
                val value: String = headers[name] as String
                (SignInterceptor.lastHeaders as HashMap<String, Any>)[name] = value
            }
        }

        return chain.proceed( builder.build())

    }
}
