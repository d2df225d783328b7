/*
 * Switches the voice dialog's buttons depending on whether the shown content is empty, and is
 * meant to watch the tv_content display field. Each edit re-reads tv_content from the held root
 * view instead of using the passed Editable.
 */
package com.jalvavan.boai.ui.dialog

import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.View
import android.view.View.GONE
import android.view.View.INVISIBLE
import android.view.View.VISIBLE
import android.widget.ImageView
import android.widget.TextView
import com.jalvavan.boai.R

class ButtonStateWatcher(private val view: View) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
    override fun afterTextChanged(s: Editable?) {
        // Empty content brings back the press-to-talk hint and the dismiss icon, and any text
        // swaps them for clear and confirm. The hint becomes INVISIBLE rather than GONE, so it
        // keeps its layout space.
        if (TextUtils.isEmpty(view.findViewById<TextView>(R.id.tv_content).text.toString())) {
            view.findViewById<TextView>(R.id.tv_press_talk).visibility = VISIBLE
            view.findViewById<ImageView>(R.id.iv_dismiss).visibility = VISIBLE
            view.findViewById<TextView>(R.id.tv_clear).visibility = GONE
            view.findViewById<TextView>(R.id.tv_confirm).visibility = GONE
        } else {
            view.findViewById<TextView>(R.id.tv_press_talk).visibility = INVISIBLE
            view.findViewById<ImageView>(R.id.iv_dismiss).visibility = GONE
            view.findViewById<TextView>(R.id.tv_clear).visibility = VISIBLE
            view.findViewById<TextView>(R.id.tv_confirm).visibility = VISIBLE
        }
    }
}
