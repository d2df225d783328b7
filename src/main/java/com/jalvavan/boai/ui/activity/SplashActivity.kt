/*
 * Launch screen that, once its view is initialised, creates storage directories and replaces
 * itself with CordovaWebViewActivity opened on the configured home URL. initParams makes the
 * window title-less with translucent status and navigation bars.
 */
package com.jalvavan.boai.ui.activity

import android.content.Intent
import android.view.Window
import android.view.WindowManager

import com.jalvavan.boai.R
import com.jalvavan.boai.base.BaseMvpActivity
import com.jalvavan.boai.base.BasePresenter
import com.jalvavan.boai.base.BaseView

import app.config.AppConfig
import app.mvp.presenter.ModelPresenter
import app.storage.StorageManager

class SplashActivity: BaseMvpActivity(), BaseView {

    private var presenter: ModelPresenter? = null

    /**
     * Keeps the ModelPresenter in a field as well as returning it to the base class.
     */
    override fun createPresenter(): BasePresenter<BaseView>? {
        presenter = ModelPresenter()
        return presenter
    }

    override fun setLayout(): Int {
        return R.layout.activity_splash
    }

    override fun initView() {
        super.initView()
        StorageManager.getInstance().initDirectories()
        openMainPage()
    }

    /**
     * Passes the home URL as the "url" extra read by CordovaWebViewActivity.onCreate, then
     * finishes so back from the web screen does not return here.
     */
    private fun openMainPage() {
        val url = AppConfig.getHomeUrl()
        val intent = Intent(this, CordovaWebViewActivity::class.java)
        intent.putExtra("url", url)
        startActivity(intent)
        this.finish()
    }

    override fun initParams() {
        // requestWindowFeature only takes effect before content is added, so this hook must run
        // before the layout is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE)//隐藏标题
        window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION)
    }

    override fun onDestroy() {
        super.onDestroy()
    }
}
