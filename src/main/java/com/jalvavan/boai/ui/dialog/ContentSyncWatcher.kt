/*
 * Copies the editable et_content field into the read-only tv_content view after each edit, which
 * also fires any watcher on tv_content. When the edit field is emptied, it switches back to the
 * read-only view.
 */
package com.jalvavan.boai.ui.dialog

import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.widget.EditText
import android.widget.TextView
import com.jalvavan.boai.R

class ContentSyncWatcher(private val view: View) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
    override fun afterTextChanged(s: Editable?) {
        val tvContent = view.findViewById<TextView>(R.id.tv_content)
        val etContent = view.findViewById<EditText>(R.id.et_content)
        tvContent.text = etContent.text.toString()
        // Empty text leaves nothing to edit, so tv_content takes over the display.
        if (TextUtils.isEmpty(etContent.text.toString())) {
            etContent.visibility = GONE
            tvContent.visibility = VISIBLE
        }
    }
}
