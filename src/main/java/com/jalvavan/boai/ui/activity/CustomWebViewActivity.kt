/*
 * Shows one URL, taken from the "url" extra, in a plain WebView under a native navigation bar
 * whose title follows the page title. onCreate runs a fixed order: find the views, insert the nav
 * bar, configure the WebView, call the empty onSetupComplete hook, then load the URL. Links stay
 * inside the WebView, a progress bar tracks loading, and a page can close the screen by calling
 * Android.callNative with {"nativeBack":true}. Back presses and the nav bar's left button first
 * move back through WebView history.
 */
package com.jalvavan.boai.ui.activity

import android.annotation.SuppressLint
import android.app.Activity
import android.content.res.Resources
import android.graphics.Color
import android.os.Bundle
import android.text.TextUtils
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar

import com.jalvavan.boai.R
import com.owulia.wowcool.ui.widget.NavBarView

import com.google.gson.JsonParseException
import com.google.gson.JsonParser

import org.json.JSONObject

@SuppressLint("Registered")
class CustomWebViewActivity: Activity() {

    private var rootLayout: ViewGroup? = null
    private var webView: WebView? = null
    private var progressBar: ProgressBar? = null
    private var navBar: NavBarView? = null

    /**
     * A true result means the press was used for web history; otherwise the activity closes
     * normally.
     */
    override fun onBackPressed() {
        if (goBackInWebView()) return

        super.onBackPressed()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        rootLayout = LayoutInflater.from(this).inflate(R.layout.activity_custom_webview, null, false) as ViewGroup
        setContentView(rootLayout)

        findViews()
        addNavBar()
        setupWebView()
        onSetupComplete()
        // Runs last so the clients and JS interface from setupWebView are in place for the first
        // page. The "url" extra is required, since null fails at the !! inside.
        loadUrlFromIntent()

        //状态栏字体黑色
        this.window?.decorView?.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
    }

    fun onSetupComplete() {}

    private fun loadUrlFromIntent() {
        val url = this.intent.getStringExtra("url")
        webView?.loadUrl(url!!)
    }

    private fun addNavBar() {
        navBar = NavBarView(this)
        // 44 dp converted with the system display metrics, e.g. 88 px at density 2.0.
        navBar?.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
        dpToPx(44f).toInt())
        navBar?.setBackgroundColor(Color.parseColor("#ffffff"))
        navBar?.setTitle("")
        navBar?.setLeftIcon(R.drawable.ic_back)
        navBar?.setTitleColor(Color.BLACK)
        navBar?.setSetOnLeftBtnClickListener({this.onBackPressed()})
        // Index 0 places the bar above the WebView in the root layout.
        rootLayout?.addView(navBar, 0)
    }

    private fun findViews() {
        webView = findViewById(R.id.webView)
        progressBar = findViewById(R.id.progressBar)
        progressBar?.visibility = View.VISIBLE
    }

    @SuppressLint("JavascriptInterface")
    private fun setupWebView() {
        webView?.settings?.javaScriptEnabled = true
        webView?.settings?.javaScriptCanOpenWindowsAutomatically = true
        //开启 DOM storage API 功能
        webView?.settings?.domStorageEnabled = true
        webView?.settings?.useWideViewPort = true
        // 缩放至屏幕的大小
        webView?.settings?.loadWithOverviewMode = true
        // 出现缩放工具
        webView?.settings?.builtInZoomControls = true

        webView?.isHorizontalScrollBarEnabled = false; // 水平不显示
        webView?.setVerticalScrollbarOverlay(true);
        // 设置滚动条的样式
        webView?.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);

        // 选择链接后能够在WebView中响应而不是在浏览器中
        webView?.webViewClient = UrlLoadingWebViewClient()

        // Exposed to page script as Android. The activity closes only for non-empty JSON with
        // "nativeBack" true; {"nativeBack":false}, a missing key or unparsable text is ignored.
        webView?.addJavascriptInterface(object : Any() {
            @JavascriptInterface
            fun callNative(jsonStr: String) {
                if (isValidJson(jsonStr)) {
                    val jsonObj = JSONObject(jsonStr)
                    val controlStatusBar = jsonObj.optBoolean("nativeBack")
                    if (controlStatusBar) {
                        finish()
                    }
                }
            }
        }, "Android")

        // set title
        webView?.webChromeClient = object : WebChromeClient() {


            override fun onProgressChanged(view: WebView?, newProgress: Int) {
                if (newProgress == 100) {
                    progressBar?.visibility = View.GONE
                } else {
                    progressBar?.visibility = View.VISIBLE
                }
            }

            override fun onReceivedTitle(view: WebView?, title: String?) {
                super.onReceivedTitle(view, title)
                var t = ""
                t = if (title != null && (title.startsWith("http://") || title.startsWith("https://"))
                ) t else title.orEmpty()
                navBar?.setTitle(t)
            }

        }
    }

    /**
     * Loads every navigation into the same view and returns true, so links never go to an external
     * app.
     */
    class UrlLoadingWebViewClient: WebViewClient() {
        override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
            view?.loadUrl(request?.url.toString())
            return true
        }
    }

    /**
     * Steps back until the URL differs from the one shown at the start, skipping entries that
     * repeat the current URL. Returns true whenever there was history, even if every entry had the
     * same URL; false hands the press to default handling.
     */
    private fun goBackInWebView(): Boolean {
        if (webView?.canGoBack() == true) {
            val startUrl = webView?.url
            do {
                webView?.goBack()
                if (webView?.url != startUrl) {
                    return true
                }
            } while (webView?.canGoBack() == true)
            return true
        }
        return false
    }

    /**
     * Gson serves only as a syntax check here: null, empty or malformed text gives false.
     */
    private fun isValidJson(jsonStr: String?): Boolean {
        if (TextUtils.isEmpty(jsonStr)) {
            return false
        }
        try {
            JsonParser.parseString(jsonStr)
            return true
        } catch (ex: JsonParseException) {
            return false
        }
    }

    /**
     * Uses Resources.getSystem(), so the result follows the device density, not any per-activity
     * configuration.
     */
    private fun dpToPx(dp: Float): Float {
        return (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, Resources.getSystem().displayMetrics))
    }
}
