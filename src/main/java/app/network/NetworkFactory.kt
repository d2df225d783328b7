/*
 * Builds the OkHttp clients and Retrofit builders the app uses for HTTP, once, on first access. A
 * shared builder carries the signing, logging and NonceInterceptor chain and 20-second timeouts.
 * Depending on a stored preference, it trusts either a bundled certificate or the system store,
 * and it is then built into secureClient. A separate compatibleClient has no signing, uses system
 * trust and also permits cleartext, with logging as a network interceptor. Three Retrofit builders
 * pair these clients with a Gson or scalar converter and an RxJava2 adapter, and ServiceProvider
 * calls build() on them.
 */
package app.network

import app.config.AppConfig
import app.media.PrefsHelper
import com.jalvavan.boai.R
import com.jalvavan.boai.application.BoxApplication
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.google.gson.stream.JsonWriter
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.converter.scalars.ScalarsConverterFactory
import okhttp3.ConnectionSpec
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import java.io.IOException
import java.util.concurrent.TimeUnit
import javax.net.ssl.X509TrustManager

/**
 *okHttp client ,日志拦截器，请求唯一标示拦截器等配置*/
object NetworkFactory {

    /**
     * This builder stays public after secureClient is built from it, but later changes to it do
     * not affect secureClient.
     */
    var clientBuilder: OkHttpClient.Builder

    /*
        证书认证客户端
    * */
    var secureClient: OkHttpClient

    /**
     * 系统证书校验的兼容TLS客户端
     * */
    var compatibleClient: OkHttpClient

    /**
     * These are unbuilt Retrofit builders, so callers must call build() before create(), as
     * ServiceProvider does.
     */
    val jsonRetrofit: Retrofit.Builder
    val scalarRetrofit: Retrofit.Builder
    val compatibleRetrofit: Retrofit.Builder


    init {
        //基本的括日志拦截器
        val logging = HttpLoggingInterceptor()
        logging.level = HttpLoggingInterceptor.Level.BODY

        // +== OkHttpClient  ==================================================================+
        val nonceInterceptor = NonceInterceptor()
        //签名拦截器
        val signInterceptor = SignInterceptor()

        // Application interceptors run in the order added. The logger therefore prints the request
        // after SignInterceptor has added its parameters and headers, and before NonceInterceptor
        // receives it.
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

        // When the preference is on, the client trusts only the certificates from the bundled raw
        // resource, and no hostname verifier is set here, so OkHttp's default one applies.
        if (PrefsHelper.isHttpsEnabled()) {
            val stream =
                BoxApplication.app.resources.openRawResource(R.raw.img_autostreetscdn_com)
            val s = TlsConfigurator.fromCertificates(stream)
            clientBuilder.sslSocketFactory(s.sslSocketFactory, s.x509TrustManager)
        } else {
            // 系统证书与主机名校验
            clientBuilder
                .sslSocketFactory(
                    SystemSsl.createSslSocketFactory(),
                    SystemSsl.createTrustManagers()[0] as X509TrustManager
                )
                .hostnameVerifier(SystemSsl.createHostnameVerifier())
        }

        // secureClient is fixed at this point. compatibleClient, built next, shares only the
        // logger and the timeout value with it.
        secureClient = clientBuilder.build()

        // 兼容TLS与明文的Okhttp客户端(系统证书验证)
        compatibleClient =
            OkHttpClient.Builder()
                .connectionSpecs(
                    listOf(
                        ConnectionSpec.COMPATIBLE_TLS,
                        ConnectionSpec.CLEARTEXT
                    )
                )
                // 系统证书与主机名校验
                .sslSocketFactory(
                    SystemSsl.createSslSocketFactory(),
                    SystemSsl.createTrustManagers()[0] as X509TrustManager
                )
                .hostnameVerifier(SystemSsl.createHostnameVerifier())
                .addNetworkInterceptor(logging) // 日志
                .connectTimeout(timeout.toLong(), TimeUnit.SECONDS)
                .readTimeout(timeout.toLong(), TimeUnit.SECONDS)
                .writeTimeout(timeout.toLong(), TimeUnit.SECONDS)
                .retryOnConnectionFailure(true)
                .build()
        //处理返回结果为空的问题
        val gson: Gson = GsonBuilder()
            .setLenient()
            .registerTypeAdapter(
                String::class.java,
                object : TypeAdapter<String>() {
                    // Serializes a null String as an empty string instead of JSON null.
                    @Throws(IOException::class)
                    override fun write(out: JsonWriter, value: String?) {
                        out.value(value ?: "")
                    }

                    // Reads a JSON null as an empty string, so String values parsed by Gson are
                    // never null. Numbers come back as their text, while tokens such as objects or
                    // booleans make nextString throw.
                    override fun read(reader: JsonReader): String {
                        if (reader.peek() == JsonToken.NULL) {
                            reader.nextNull()
                            return ""
                        }
                        return reader.nextString()
                    }
                }).create()
        //Retrofit type json
        val jsonBuilder = Retrofit.Builder()
        // This Gson-backed builder uses the certificate-configured client, and its base URL only
        // matters for relative @Url values.
        jsonRetrofit = jsonBuilder.baseUrl(AppConfig.baseUrl)
            .client(secureClient)
            .addConverterFactory(GsonConverterFactory.create(gson))
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())

        //Retrofit type scalar
        val scalarBuilder = Retrofit.Builder()
        // The scalar converter lets ApiService return the response body as a plain String.
        scalarRetrofit = scalarBuilder.baseUrl(AppConfig.baseUrl)
            .client(secureClient)
            .addConverterFactory(ScalarsConverterFactory.create())
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())

        //Retrofit type json
        val compatibleBuilder = Retrofit.Builder()
        // Uses the same Gson instance as jsonRetrofit, but on compatibleClient, which accepts
        // cleartext HTTP and compatible TLS and does not sign requests.
        compatibleRetrofit = compatibleBuilder.baseUrl(AppConfig.baseUrl)
            .client(compatibleClient)
            .addConverterFactory(GsonConverterFactory.create(gson))
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
    }
}
