/*
 * Configures Glide so that image requests for GlideUrl models go through an OkHttp client with
 * 20-second connect and read timeouts. Glide calls registerComponents when it builds its component
 * registry.
 */
package com.jalvavan.boai.glide

import android.annotation.SuppressLint
import android.content.Context
import com.bumptech.glide.Glide
import com.bumptech.glide.Registry
import com.bumptech.glide.annotation.GlideModule
import com.bumptech.glide.integration.okhttp3.OkHttpUrlLoader
import com.bumptech.glide.load.model.GlideUrl
import com.bumptech.glide.module.AppGlideModule
import okhttp3.OkHttpClient
import java.io.InputStream
import java.util.concurrent.TimeUnit

/**
 * glide配置
 */
@GlideModule
class MyAppGlideModule : AppGlideModule() {
    /**
     * 配置Glide的OkHttpClient
     *
     * @param context 上下文
     * @param glide
     * @param registry 注册表
     */
    @SuppressLint("CheckResult")
    override fun registerComponents(context: Context, glide: Glide, registry: Registry) {
        // Using replace rather than append removes Glide's existing GlideUrl-to-InputStream
        // loaders, so this OkHttp loader is the only one used for these models.
        registry.replace(GlideUrl::class.java, InputStream::class.java,
                        OkHttpUrlLoader.Factory(OkHttpClient.Builder()
                                .connectTimeout(20, TimeUnit.SECONDS)
                                .readTimeout(20, TimeUnit.SECONDS)
                                .build()))
    }
}
