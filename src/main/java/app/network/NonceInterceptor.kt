package app.network

import okhttp3.Interceptor
import okhttp3.Response
import java.util.UUID

/**
 * 请求唯一标示拦截器: every request goes out with a fresh nonce header.
 */
class NonceInterceptor : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        // header() replaces any nonce already set, so every pass through this interceptor sends a
        // new random UUID.
        val request = chain.request().newBuilder()
            .header("nonce", UUID.randomUUID().toString())
            .build()
        return chain.proceed(request)
    }
}
