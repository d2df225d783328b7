/*
 * Shows centred toasts from any thread by posting the work to the main thread through an RxAndroid
 * worker. One Toast object is created lazily and reused, and later calls replace its text and
 * duration.
 */
package app.media

import android.annotation.SuppressLint
import android.view.Gravity
import android.widget.Toast

import com.jalvavan.boai.application.BoxApplication

import io.reactivex.android.schedulers.AndroidSchedulers

object ToastUtil {

    /**
     * Only read and written inside showToastInternal, which runs on the main thread.
     */
    private var toast: Toast? = null

    @SuppressLint("ShowToast")
    @JvmStatic
    fun showToast(text: String, duration: Int = Toast.LENGTH_SHORT) {
        // 切换到主线程显示
        AndroidSchedulers.mainThread().createWorker().schedule {
            showToastInternal(text, duration)
        }
    }

    private fun showToastInternal(text: String, duration: Int) {
        if (toast == null) {
            // Built from the application object, not an activity.
            toast = Toast.makeText(BoxApplication.app, text, duration)
        } else {
            toast?.setText(text)
            toast?.setDuration(duration)
        }
        toast?.setGravity(Gravity.CENTER,0,0)
        toast?.show()
    }
}
