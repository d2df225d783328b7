/*
 * Downloads a file from any URL as a raw ResponseBody, and @Streaming keeps the body unbuffered so
 * the caller reads and closes it.
 */
package app.network

import io.reactivex.Observable
import okhttp3.ResponseBody
import retrofit2.http.GET
import retrofit2.http.Streaming
import retrofit2.http.Url

/**
 * 文件流下载接口
 * **/
interface StreamingApi {

    @Streaming
    @GET
    fun downloadFile(@Url url: String): Observable<ResponseBody>
}
