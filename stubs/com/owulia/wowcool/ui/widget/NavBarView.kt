/*
 * Stand-in for a title bar widget that is not served here: a left icon button and a title.
 */
package com.owulia.wowcool.ui.widget

import android.content.Context
import android.view.Gravity
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

class NavBarView(context: Context) : LinearLayout(context) {

    val leftButton = ImageView(context)
    val titleView = TextView(context)

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        val padding = (12 * resources.displayMetrics.density).toInt()
        leftButton.setPadding(padding, padding, padding, padding)
        addView(leftButton, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT))
        titleView.textSize = 17f
        addView(titleView, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
    }

    fun setTitle(title: String) {
        titleView.text = title
    }

    fun setTitleColor(color: Int) {
        titleView.setTextColor(color)
    }

    fun setLeftIcon(resId: Int) {
        leftButton.setImageResource(resId)
    }

    fun setSetOnLeftBtnClickListener(listener: () -> Unit) {
        leftButton.setOnClickListener { listener() }
    }
}
