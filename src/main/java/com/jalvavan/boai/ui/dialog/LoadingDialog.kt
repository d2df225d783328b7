/*
 * Shows a small, transparent loading dialog whose image is loaded by Glide from a drawable id kept
 * in the arguments by newInstance. onCreateView inflates the layout and sizes the image to a
 * square a quarter of the screen width in portrait, or of the height in landscape, then loads the
 * drawable. onStart sizes the dialog window to the same square. show and dismiss both go through
 * commits that allow state loss, so they can run after the host has saved its state without
 * throwing.
 */
package com.jalvavan.boai.ui.dialog

import android.content.res.Configuration
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.ImageView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import app.media.ScreenUtils
import com.bumptech.glide.Glide
import com.jalvavan.boai.R

class LoadingDialog : DialogFragment() {

    /**
     * A null activity yields false, so a detached fragment is measured as landscape.
     */
    fun isPortrait(): Boolean {
        return activity?.resources?.configuration?.orientation == Configuration.ORIENTATION_PORTRAIT
    }

    /**
     * Every dismiss uses the state-loss variant, so dismissing after onSaveInstanceState does not
     * throw.
     */
    override fun dismiss() {
        dismissAllowingStateLoss()
    }

    /** 通过允许状态丢失的事务显示 dialog. */
    override fun show(manager: FragmentManager, tag: String?) {
        try {
            val clazz = Class.forName("androidx.fragment.app.DialogFragment")
            val toConstruct = clazz.getConstructor().newInstance()

            val dismissField = clazz.getDeclaredField("mDismissed")
            dismissField.isAccessible = true
            dismissField.set(toConstruct, false)

            val shownByMe = clazz.getDeclaredField("mShownByMe")
            shownByMe.isAccessible = true
            shownByMe.set(toConstruct, true)
        } catch (e: Exception) {
        // Any reflection failure is only printed, and the transaction below still runs.
        e.printStackTrace()
    }

        // The fragment is added without a container, so it appears only as a dialog window.
        // Because the commit allows state loss, the add may be dropped if state is later restored.
        val ft = manager.beginTransaction()
        ft.add(this, tag)
        ft.commitAllowingStateLoss()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.dialog_loading, container)
        dialog?.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        val imgView = view.findViewById<ImageView>(R.id.iv_loading)
        val layoutParams = imgView.layoutParams
        if (isPortrait()) {
            // toInt truncates the quarter, so a 1080-pixel-wide portrait screen gives a 270x270
            // image.
            layoutParams.width = (ScreenUtils.getScreenWidth() * 0.25).toInt()
            layoutParams.height = (ScreenUtils.getScreenWidth() * 0.25).toInt()
        } else {
            layoutParams.width = (ScreenUtils.getScreenHeight() * 0.25).toInt()
            layoutParams.height = (ScreenUtils.getScreenHeight() * 0.25).toInt()
        }
        imgView.layoutParams = layoutParams

        // Without the argument getInt yields null and Glide loads nothing; newInstance always
        // supplies the drawable.
        Glide.with(this).load(arguments?.getInt("DRAWABLE_RES_ID")).into(imgView)

        // Only outside touches are blocked. The cancelable setting keeps its default.
        dialog?.setCanceledOnTouchOutside(false)
        return view
    }

    override fun onStart() {
        super.onStart()
        val outMetrics = DisplayMetrics()
        activity?.windowManager?.defaultDisplay?.getMetrics(outMetrics)
        if (isPortrait()) {
            // Gives the window the same square as the image, so in landscape a 720-pixel height
            // yields 180x180.
            dialog?.window?.setLayout((ScreenUtils.getScreenWidth() * 0.25).toInt(), (ScreenUtils.getScreenWidth() * 0.25).toInt())
        } else {
            dialog?.window?.setLayout((ScreenUtils.getScreenHeight() * 0.25).toInt(), (ScreenUtils.getScreenHeight() * 0.25).toInt())
        }

    }

    companion object {
        /**
         * Prefer this factory: the plain constructor leaves arguments null, so no drawable id
         * reaches Glide.
         */
        fun newInstance(): LoadingDialog {
            val dialog = LoadingDialog()
            val bundle = Bundle()
            bundle.putInt("DRAWABLE_RES_ID", R.drawable.atom_func_activity_indicator_circle)
            dialog.arguments = bundle
            return dialog
        }
    }
}
