/*
 * Declares the generic request calls used through the scalar Retrofit instance. Each call takes a
 * full or relative address via @Url plus parameter and header maps, and the String-returning calls
 * emit the raw response body unparsed. GET query values and form POST fields are later read and
 * signed by SignInterceptor, while multipart parts are not.
 */
package app.network

import io.reactivex.Observable
import okhttp3.MultipartBody
import retrofit2.Response
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.HEAD
import retrofit2.http.HeaderMap
import retrofit2.http.Multipart
import retrofit2.http.OPTIONS
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.QueryMap
import retrofit2.http.Url

/**
 * @desc 应用接口
 */
interface ApiService {

    /**
     * 1、Get请求，直接通过解析 url 属性值拼接 url
     * 2、请求路径 + 参数的形式，比如: www.baidu.com/data/figure/info
     */
    @GET
    fun getWithQuery(
            @Url url: String,
            @QueryMap params: Map<String, String>,
            @HeaderMap headers: Map<String, String>
    ): Observable<String>

    /**
     * Each params entry becomes a form field, and the resulting FormBody is what SignInterceptor
     * rebuilds with t and apiSign added.
     */
    @FormUrlEncoded
    @POST
    fun postForm(
            @Url url: String,
            @FieldMap params: Map<String, String>,
            @HeaderMap headers: Map<String, String>
    ): Observable<String>

    /**
     * The multipart body is not a FormBody, so SignInterceptor adds its headers but leaves these
     * parts unsigned.
     */
    @POST
    @Multipart
    fun postMultipart(
            @Url url: String,
            @Part params: List<MultipartBody.Part>,
            @HeaderMap headers: Map<String, String>): Observable<String>

    @OPTIONS
    fun optionsWithQuery(
            @Url url: String?,
            @QueryMap params: Map<String, String>,
            @HeaderMap headers: Map<String, String>): Observable<String>

    /** A HEAD reply has no body, so Retrofit only takes it as Response<Void>. */
    @HEAD
    fun headWithQuery(
            @Url url: String?,
            @QueryMap params: Map<String, String>,
            @HeaderMap headers: Map<String, String>): Observable<Response<Void>>

}
