/*
 * Hosts the app's main web page in a Cordova activity, placing a NormalWebView inside the layout's
 * flWeb container instead of Cordova's default content view. onCreate sets the layout, shows a
 * progress indicator and passes the intent's "url" to Cordova's loadUrl, which builds the view
 * through makeWebView. makeWebView enables file access, extends the user agent, wraps a
 * SystemWebViewEngine in CordovaWebViewImpl, and makes this activity both web and chrome client.
 * The activity adds itself to BoxApplication's activity list on create and removes itself on
 * destroy, and onBackPressed reads that list to choose its exit behaviour.
 */
package com.jalvavan.boai.ui.activity

import android.content.Intent
import android.content.res.Resources
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.FrameLayout

import androidx.annotation.RequiresApi

import com.jalvavan.boai.R
import com.jalvavan.boai.application.BoxApplication
import com.tencent.bugly.crashreport.R as BuglyR

import app.media.Logger
import app.media.ToastUtil
import com.gyf.immersionbar.ImmersionBar

import java.io.UnsupportedEncodingException
import java.net.URLEncoder

import org.apache.cordova.CordovaActivity
import org.apache.cordova.CordovaWebView
import org.apache.cordova.CordovaWebViewEngine
import org.apache.cordova.CordovaWebViewImpl
import org.apache.cordova.engine.SystemWebViewEngine
import org.apache.cordova.extension.IWebChrome
import org.apache.cordova.extension.IWebClient
import org.apache.cordova.extension.NormalWebView

class CordovaWebViewActivity: CordovaActivity(), IWebClient, IWebChrome {

    /**
     * Set in makeWebView and cleared in onDestroy; onBackPressed dereferences it with !!, so back
     * handling expects the view to exist.
     */
    private var mWebView: NormalWebView? = null
    private lateinit var mEngine: CordovaWebViewEngine
    private var mWebViewImpl: CordovaWebViewImpl? = null


    /**
     * Returns resources whose font scale is forced to 1, so the system text size does not resize
     * the UI. Example: at a system scale of 1.3 the configuration is set to 1.0. On API 17 and
     * later, a new Resources comes from createConfigurationContext and scaledDensity becomes
     * density × 1, making sp equal dp. Older versions update the existing Resources in place. When
     * the scale is already 1, the super result is returned unchanged.
     */
    override fun getResources(): Resources {
        var resources = super.getResources()
        if (resources != null) {
            val config = resources.configuration
            val dm = resources.displayMetrics
            if (null != config) {
                val fontScale = config.fontScale
                if (1f != fontScale) {
                    Logger.logDebugByClass(this, "fontScale = $fontScale")
                    config.fontScale = 1f

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                        resources = createConfigurationContext(config).resources
                        dm.scaledDensity = dm.density * config.fontScale
                    } else {
                        resources.updateConfiguration(config, dm)
                    }
                }
            }
        }
        return resources
    }

    /**
     * Left empty so Cordova does not install its own content view; the layout from onCreate stays,
     * and makeWebView puts the web view into flWeb.
     */
    override fun createViews() {
    }

    override fun onReceivedSslError() {
        //覆盖Cordova中的方法
    }

    override fun onReceivedErrorResource() {
        //覆盖Cordova中的方法
    }

    override fun onReceivedErrorServer() {
        //覆盖Cordova中的方法
    }

    override fun onReceivedHttpError() {
        //覆盖Cordova中的方法
    }

    override fun onReceivedTitle(title: String?) {
        //覆盖Cordova中的方法
    }

    /**
     * Looks up flWeb, so the layout must already be set; onCreate calls setContentView before
     * loadUrl for that reason.
     */
    override fun makeWebView(): CordovaWebView {
        mWebView = NormalWebView(this)

        val settings = mWebView?.settings
        settings?.allowFileAccess = true

        if (settings != null) {
            appendUserAgent(settings)
        }

        findViewById<FrameLayout>(R.id.flWeb).addView(mWebView)

        mEngine = SystemWebViewEngine(mWebView, preferences)
        mWebViewImpl = CordovaWebViewImpl(mEngine)

        // Both clients are reinstalled with this activity as callback target and need the engine,
        // so they must come after it is created.
        mWebView?.resetWebViewClient(this, mEngine)
        mWebView?.resetWebChromeClient(this, mEngine)
        // Every download opens its URL in an external app through openInBrowser instead of
        // downloading inside the view.
        mWebView?.setDownloadListener { url, userAgent, contentDisposition, mimeType, contentLength -> openInBrowser(url!!) }

        mWebView?.let { reloadWebViewCacheAsync(it) }

        return mWebViewImpl!!
    }
    /**
     * Posts to the UI thread and clears the cache (true includes disk files), back-forward history
     * and saved form data. It then calls the page's global reloadWebViewCache function through a
     * javascript: URL. Any exception is only printed.
     */
    fun reloadWebViewCacheAsync(webView: WebView) {
        runOnUiThread {
            try {
                webView.clearCache(true)
                webView.clearHistory()
                webView.clearFormData()

                webView.loadUrl("javascript:reloadWebViewCache()")
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * With one tracked activity left, back first steps through web history. At the start of
     * history, exit needs a second press within 2000 ms. Example: presses at 10 000 and 11 500
     * differ by 1 500, so the activity finishes; a press at 13 000 after 10 000 differs by 3 000,
     * toasts again and restarts the window. With more activities tracked, back steps through
     * history or closes this screen.
     */
    override fun onBackPressed() {
        if (BoxApplication.requireInstance().activities.size == 1) {
            if (!mWebView!!.canGoBack()) {
                val pressTime = System.currentTimeMillis()
                if (pressTime - lastBackPressTime > 2000) {
                    lastBackPressTime = pressTime
                    ToastUtil.showToast("再按一次退出应用")
                } else {
                    finish()
                }

            } else {
                mWebView?.goBack()
            }
        } else if (mWebView!!.canGoBack()) mWebView?.goBack() else finish()

    }
    /**
     * Starts at 0, so the first press at the start of history always lands outside the 2000 ms
     * window and shows the toast.
     */
    var lastBackPressTime: Long = 0

    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activiti_cordova_webview)

        val immersionBar = ImmersionBar.with(this)
        immersionBar.statusBarDarkFont(true)
        immersionBar.navigationBarColor(2131099944)
        immersionBar.fitsSystemWindows(true)
        immersionBar.init()

        val url = intent.getStringExtra("url")
        showLoading()
        loadUrl(url)
        // The entry added here is what onBackPressed counts; onDestroy removes it.
        BoxApplication.requireInstance().addActivity(this)
    }
    override fun onResume() {
        super.onResume()
    }
    override fun onPageStarted() {
        Logger.logDebugByClass(this, "onPageStarted")
    }
    override fun onPageFinished() {
        Logger.logDebugByClass(this, "onPageFinished")
    }
    /**
     * Detaches the web view from flWeb and drops both references before Cordova's own teardown in
     * super.onDestroy.
     */
    override fun onDestroy() {
        if (mWebView != null) {
            findViewById<FrameLayout>(R.id.flWeb).removeView(mWebView)
            mWebView?.removeWebAllViews()
        }
        mWebView = null
        mWebViewImpl = null
        BoxApplication.requireInstance().activities.remove(this)


        super.onDestroy()
    }


    override fun onProgressChanged(webView: WebView, newProgress: Int) {
    }

    /**
     * ACTION_VIEW in the BROWSABLE category matches only activities that accept browsable links.
     */
    private fun openInBrowser(mUrl: String) {
        val intent = Intent(Intent.ACTION_VIEW)
        intent.addCategory(Intent.CATEGORY_BROWSABLE)
        intent.data = Uri.parse(mUrl)
        startActivity(intent)
    }

    /**
     * Shows BoxApplication's progress indicator bound to this activity; hideLoading dismisses it.
     */
    fun showLoading() {
        BoxApplication.requireInstance().showProgress(this)
    }
    fun hideLoading() {
        BoxApplication.requireInstance().dismissProgress()
    }

    /**
     * Dark status-bar text over one colour resource; setDarkStatusBar uses light text over
     * another. Each call builds a fresh ImmersionBar setup and applies it with init.
     */
    fun setLightStatusBar(){
        val immersionBar = ImmersionBar.with(this)
        immersionBar.statusBarDarkFont(true)
        immersionBar.statusBarColor(2131099944)
        immersionBar.init()
    }

    fun setDarkStatusBar(){
        val immersionBar = ImmersionBar.with(this)
        immersionBar.statusBarDarkFont(false)
        immersionBar.statusBarColor(2131099681)
        immersionBar.init()
    }

    /**
     * Keeps the default user agent first and appends app details. The app name is URL-encoded as
     * UTF-8, so "My App" becomes "My+App", giving "<default UA> app-name/My+App os-name/android
     * device-model/<Build.MODEL> terminal-type/mobile HornApp".
     */
    private fun appendUserAgent(settings: WebSettings) {
        val ua = settings.userAgentString
        val appName = BoxApplication.app.getString(BuglyR.string.app_name)
        val encodedName = try {
            URLEncoder.encode(appName, "UTF-8")
        } catch (e: UnsupportedEncodingException) {
            BoxApplication.app.getString(BuglyR.string.app_name)
        }
        val appInfo = "app-name/" + encodedName + " os-name/android " + "device-model/" + Build.MODEL + " terminal-type/mobile" + " HornApp"

        settings.userAgentString =
                "$ua $appInfo"
    }
}
