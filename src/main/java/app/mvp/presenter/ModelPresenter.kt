/*
 * Presenter over a BaseView, taking a Model that defaults to new.
 */
package app.mvp.presenter

import app.mvp.model.Model
import com.jalvavan.boai.base.BasePresenter
import com.jalvavan.boai.base.BaseView

class ModelPresenter(model: Model = Model()) : BasePresenter<BaseView>()
