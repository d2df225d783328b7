/*
 * Lifecycle contract that attaches a view to a presenter, then detaches and destroys it.
 */
package com.jalvavan.boai.base

interface PresenterLifecycle<V : BaseView?> {
    fun attachView(v: V)
    fun detachView()
    fun destroy()
}
