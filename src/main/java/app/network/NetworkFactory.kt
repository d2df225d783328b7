package app.network

import app.config.ApiConfig
import app.media.EnvConfig
import com.jalvavan.boai.R
import com.jalvavan.boai.application.BoxApplication
import e.e.c.w
import k.s
import okhttp3.ConnectionSpec
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import java.io.IOException
import java.util.concurrent.TimeUnit
import javax.net.ssl.X509TrustManager

/**
 *okHttp client ,日志拦截器，请求唯一标示拦截器等配置*/
object NetworkFactory {

    var clientBuilder: OkHttpClient.Builder

    /*
        证书认证客户端
    * */
    var secureClient: OkHttpClient

    /**
     * 信任所有证书客户端
     * */
    var trustAllClient: OkHttpClient

    val jsonRetrofit: s.b
    val scalarRetrofit: s.b
    val trustAllRetrofit: s.b


    init {
        //基本的括日志拦截器
        val logging = HttpLoggingInterceptor()
        logging.level = HttpLoggingInterceptor.Level.BODY

        // +== OkHttpClient  ==================================================================+
        val nonceInterceptor = NonceInterceptor()
        //签名拦截器
        val signInterceptor = SignInterceptor()

        val builder = OkHttpClient()
            .newBuilder()
            .addInterceptor(signInterceptor)
            .addInterceptor(logging)
            .addInterceptor(nonceInterceptor)
            .retryOnConnectionFailure(true)

        // 超时时间
        val timeout = 20
        clientBuilder = builder.connectTimeout(timeout.toLong(), TimeUnit.SECONDS)
            .readTimeout(timeout.toLong(), TimeUnit.SECONDS)
            .writeTimeout(timeout.toLong(), TimeUnit.SECONDS)

        if (EnvConfig.useCertificate()) {
            val stream =
                BoxApplication.app.resources.openRawResource(R.raw.img_autostreetscdn_com)
            val s = TlsConfigurator.fromCertificates(stream)
            clientBuilder.sslSocketFactory(s.sslSocketFactory, s.x509TrustManager)
        } else {
            // 忽略ssl证书验证
            clientBuilder
                .sslSocketFactory(
                    TrustAllSsl.createSslSocketFactory(),
                    TrustAllSsl.createTrustManagers()[0] as X509TrustManager
                )
                .hostnameVerifier(TrustAllSsl.createHostnameVerifier())
        }

        secureClient = clientBuilder.build()

        // 不验证证书的Okhttp客户端(忽略ssl证书验证)
        trustAllClient =
            OkHttpClient.Builder()
                .connectionSpecs(
                    listOf(
                        ConnectionSpec.COMPATIBLE_TLS,
                        ConnectionSpec.CLEARTEXT
                    )
                )
                // 忽略所有证书
                .sslSocketFactory(
                    TrustAllSsl.createSslSocketFactory(),
                    TrustAllSsl.createTrustManagers()[0] as X509TrustManager
                )
                .hostnameVerifier(TrustAllSsl.createHostnameVerifier())
                .addNetworkInterceptor(logging) // 日志
                .connectTimeout(timeout.toLong(), TimeUnit.SECONDS)
                .readTimeout(timeout.toLong(), TimeUnit.SECONDS)
                .writeTimeout(timeout.toLong(), TimeUnit.SECONDS)
                .retryOnConnectionFailure(true)
                .build()
        //处理返回结果为空的问题
        val gson: e.e.c.f_2 = e.e.c.g_2()
            .e()
            .c(
                String::class.java,
                object : w<String>() {
                    @Throws(IOException::class)
                    override fun d(out: e.e.c.b0.c_2, value: String?) {
                        out.e0(value ?: "")
                    }

                    override fun b(reader: e.e.c.b0.a): String {
                        if (reader.e0() == e.e.c.b0.b.NULL) {
                            reader.a0()
                            return ""
                        }
                        return reader.c0()
                    }
                }).b()
        //Retrofit type json
        val jsonBuilder = s.b()
        jsonRetrofit = jsonBuilder.c(ApiConfig.baseUrl())
            .g(secureClient)
            .b(k.w.a.a.f(gson))
            .a(k.v.a.h_2.d())

        //Retrofit type scalar
        val scalarBuilder = s.b()
        scalarRetrofit = scalarBuilder.c(ApiConfig.baseUrl())
            .g(secureClient)
            .b(k.w.b.k_2.f())
            .a(k.v.a.h_2.d())

        //Retrofit type json
        val trustAllBuilder = s.b()
        trustAllRetrofit = trustAllBuilder.c(ApiConfig.baseUrl())
            .g(trustAllClient)
            .b(k.w.a.a.f(gson))
            .a(k.v.a.h_2.d())
    }
}
