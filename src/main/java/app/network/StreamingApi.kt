package app.network

import f.a.e_2
import k.x.f_2
import k.x.w
import k.x.x
import okhttp3.ResponseBody

/**
 * 文件流下载接口
 * **/
interface StreamingApi {

    @w
    @f_2
    fun downloadFile(@x url: String): e_2<ResponseBody>
}
