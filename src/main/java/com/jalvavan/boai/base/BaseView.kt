/*
 * Loading-indicator contract that BaseActivity implements and presenters receive through
 * PresenterLifecycle.
 */
package com.jalvavan.boai.base

interface BaseView {
    fun showLoading()
    fun hideLoading()
}
