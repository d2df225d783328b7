/*
 * Adds a presenter to BaseActivity. init creates it through createPresenter and attaches this
 * activity as its view, after the base layout is built and before initView. onDestroy detaches the
 * view, then destroys the presenter, and a null presenter is skipped.
 */
package com.jalvavan.boai.base

abstract class BaseMvpActivity : BaseActivity() {
    var mPresenter: BasePresenter<BaseView>? = null
    override fun init() {
        super.init()
        mPresenter = createPresenter()
        if (mPresenter != null) {
            mPresenter!!.attachView(this)
        }
    }

    /**
     * 创建对应的Presenter
     *
     * @return BasePresenter
     */
    abstract fun createPresenter(): BasePresenter<BaseView>?

    override fun onDestroy() {
        super.onDestroy()
        if (mPresenter != null) {
            mPresenter!!.detachView()
            mPresenter!!.destroy()
        }
    }
}
