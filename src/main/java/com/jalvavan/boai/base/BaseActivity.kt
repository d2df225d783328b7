/*
 * Abstract activity base that builds every screen the same way. onCreate sets the status bar
 * color, calls initParams, applies the window flags chosen there, and sets a shared base layout,
 * then runs init, initView, initFragment and initData in that order. init inflates the subclass
 * layout from setLayout into base_container. Loading indicators go through the application's
 * single progress dialog, and resources are served with the font scale fixed at 1.0.
 */
package com.jalvavan.boai.base

import android.content.res.Resources
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Window
import android.view.WindowManager
import android.widget.LinearLayout
import androidx.core.content.ContextCompat
import com.jalvavan.boai.R
import com.jalvavan.boai.application.BoxApplication
import com.jalvavan.boai.ui.dialog.LoadingDialog
import com.trello.rxlifecycle3.components.support.RxAppCompatActivity

abstract class BaseActivity : RxAppCompatActivity(), BaseView {
    var container: LinearLayout? = null
    val mDialog = LoadingDialog.newInstance()
    var mResourceDialog = LoadingDialog.newInstance()
    private var mAllowFullScreen = false

    /**
     * 获取布局ID
     */
    abstract fun setLayout(): Int
    /**
     * These flags and mAllowFullScreen are read only once in onCreate, right after initParams, so
     * the setters take effect only when called from initParams or before onCreate.
     */
    private var isSetStatusBar = false
    private var isNoStateBar = false

    private fun setNoStateBar() {
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN)
    }

    /**
     * 沉浸式状态栏
     */
    private fun steepStatusBar() {
        window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION)
    }

    //修改app的字体大小不随系统字体大小改变
    override fun getResources(): Resources {
        // Same pinning as the application: any scale other than 1.0 is forced to 1.0 for this
        // activity's resources.
        val res = super.getResources()
        if (res != null) {
            val configuration = res.configuration
            val displayMetrics = res.displayMetrics
            if (configuration != null && configuration.fontScale != 1.0f) {
                configuration.fontScale = 1.0f
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    val localContext = createConfigurationContext(configuration)
                    val localResources = localContext.resources
                    displayMetrics.scaledDensity = displayMetrics.density * configuration.fontScale
                    return localResources
                } else {
                    res.updateConfiguration(configuration, displayMetrics)
                }
            }
        }
        return res
    }

    fun setSteepStatusBar(steepStatusBar: Boolean) {
        isSetStatusBar = steepStatusBar
    }

    fun setNoStateBar(noStateBar: Boolean) {
        isNoStateBar = noStateBar
    }

    /**
     * 是否可以全屏
     */
    fun setAllowFullScreen(allowFullScreen: Boolean) {
        mAllowFullScreen = allowFullScreen
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val color = ContextCompat.getColor(this, 2131099690)
        window.statusBarColor = color
        // Runs before any window flag is applied so that subclasses can call the setters here.
        initParams()
        if (mAllowFullScreen) { //去掉标题。
            // requestWindowFeature must precede setContentView, which is why all window setup
            // stays above it.
            requestWindowFeature(Window.FEATURE_NO_TITLE)
            //全屏后，修改状态栏颜色为透明的。
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION)
        }
        if (isSetStatusBar) {
            steepStatusBar()
        }
        if (isNoStateBar) {
            setNoStateBar()
        }
        setContentView(2131558431)
        // Must follow setContentView because init looks up base_container in that layout.
        init()
        initView()
        initFragment(savedInstanceState)
        initData()
    }

    /**
     * 所有需要初始化的操作放到这里去处理
     */
    open fun init() {
        container = findViewById(R.id.base_container)
        val inflater = LayoutInflater.from(this)
        // Inflating with attachToRoot false gives the view LayoutParams from the container;
        // addView at index 0 then places the subclass layout before any views already in
        // base_container.
        val view = inflater.inflate(setLayout(), findViewById<LinearLayout>(R.id.base_container), false)
        findViewById<LinearLayout>(R.id.base_container).addView(view, 0)
    }

    /**
     * 初始化数据
     */
    abstract fun initParams()
    open fun initView() {}
    fun initFragment(savedInstanceState: Bundle?) {}
    open fun initData() {}
    /**
     * Uses the application-wide dialog, so showLoading from one activity replaces a dialog shown
     * for another, and hideLoading dismisses whichever one is current.
     */
    override fun showLoading() {
        BoxApplication.app.showProgress(this)
    }

    override fun hideLoading() {
        BoxApplication.app.dismissProgress()
    }

    override fun onDestroy() {
        super.onDestroy()
    }
}
