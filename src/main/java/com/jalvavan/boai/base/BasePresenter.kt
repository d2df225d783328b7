/*
 * Presenter base that holds the view between attachView and detachView; destroy is an empty hook
 * for subclasses.
 */
package com.jalvavan.boai.base

open class BasePresenter<V : BaseView> : PresenterLifecycle<V> {
    /**
     * Null before attachView and after detachView, so subclasses must check it before use.
     */
    var mView: V? = null
    override fun attachView(view: V) {
        mView = view
    }

    /* (non-Javadoc)
     * @see com.jalvavan.boai.base.PresenterLifecycle#detachView()
     */
    override fun detachView() {
        if (mView != null) {
            mView = null
        }
    }

    /* (non-Javadoc)
     * @see com.jalvavan.boai.base.PresenterLifecycle#destroy()
     */
    override fun destroy() {}
}
