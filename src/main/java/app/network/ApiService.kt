package app.network

import f.a.e_2
import k.x.d_2
import k.x.f_2
import k.x.g_2
import k.x.j_2
import k.x.l_2
import k.x.m
import k.x.o
import k.x.q
import k.x.u
import k.x.x
import okhttp3.MultipartBody

/**
 * @desc 应用接口
 */
interface ApiService {

    /**
     * 1、Get请求，直接通过解析 url 属性值拼接 url
     * 2、请求路径 + 参数的形式，比如: www.baidu.com/data/figure/info
     */
    @f_2
    fun getWithQuery(
            @x url: String,
            @u params: Map<String, String>,
            @j_2 headers: Map<String, String>
    ): e_2<String>

    @k.x.e_2
    @o
    fun postForm(
            @x url: String,
            @d_2 params: Map<String, String>,
            @j_2 headers: Map<String, String>
    ): e_2<String>

    @o
    @l_2
    fun postMultipart(
            @x url: String,
            @q params: List<MultipartBody.Part>,
            @j_2 headers: Map<String, String>): e_2<String>

    @m
    fun putParams(
            @x url: String?,
            @u params: Map<String, String>,
            @j_2 headers: Map<String, String>): e_2<String>

    @g_2
    fun deleteParams(
            @x url: String?,
            @u params: Map<String, String>,
            @j_2 headers: Map<String, String>): e_2<String>

}
