/*
 * Application subclass that, in onCreate, publishes itself as the static instance, runs InitUtil
 * and SpeechUtility setup, and then initializes and starts LocalServer. It also keeps a list of
 * registered activities that can be finished from the end. It owns one progress dialog shared by
 * every caller of showProgress and dismissProgress, and it pins the font scale to 1.0 so text size
 * ignores the system setting.
 */
package com.jalvavan.boai.application

import android.app.Activity
import android.app.Application
import android.app.ProgressDialog
import android.content.res.Resources
import android.os.Build
import android.view.Gravity
import android.view.LayoutInflater
import app.server.LocalServer
import com.jalvavan.boai.R
import com.iflytek.cloud.SpeechUtility
import org.apache.cordova.extension.InitUtil
import java.util.LinkedList

class BoxApplication : Application() {
    /**
     * Filled by addActivity in call order; index 0 is the first activity added, and
     * finishActivitiesFrom never finishes it.
     */
    val activities = LinkedList<Activity>()

    fun addActivity(activity: Activity) {
        activities.add(activity)
    }

    /**
     * Finishes the last `from` activities and always keeps index 0; when from is size - 1 or more,
     * it finishes everything except index 0. Example: with size 5, from 2 finishes indices 3 and
     * 4, while from 4 or 7 finishes indices 1 to 4. A list of exactly one is left alone.
     */
    fun finishActivitiesFrom(from: Int) {
        val size = activities.size
        if (size == 1) {
            return
        }
        if (from >= activities.size - 1) {
            var i = 1
            val size1 = activities.size
            while (i < size1) {
                if (activities[i] != null) {
                    activities[i].finish()
                }
                i++
            }
        } else {
            var i = activities.size - from
            val size1 = activities.size
            while (i < size1) {
                if (activities[i] != null) {
                    activities[i].finish()
                }
                i++
            }
        }
    }

    fun initApp() {
        // Must come before initSdk, which reads app, and app throws while instance is still null.
        instance = this
        InitUtil.init(this)
        SpeechUtility.createUtility(this, "appid=YOUR_IFLYTEK_APPID")
        initSdk()
    }

    //定义进度条
    private var progressDialog: ProgressDialog? = null

    /**
     * Dismisses without clearing the field, so a later showProgress still sees the old dialog and
     * skips its dismiss because it is no longer showing.
     */
    fun dismissProgress() {
        if (progressDialog != null) {
            progressDialog!!.dismiss()
        }
    }

    //修改app的字体大小不随系统字体大小改变
    override fun getResources(): Resources {
        // When fontScale differs from 1.0 (say 1.3), it is reset to 1.0. On API 17+, a
        // configuration context supplies new resources and scaledDensity becomes density times
        // 1.0, so it equals density; older versions update the existing resources in place.
        val res = super.getResources()
        if (res != null) {
            val configuration = res.configuration
            val displayMetrics = res.displayMetrics
            if (configuration != null && configuration.fontScale != 1.0f) {
                configuration.fontScale = 1.0f
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    val localContext = createConfigurationContext(configuration)
                    val localResources = localContext.resources
                    displayMetrics.scaledDensity = displayMetrics.density * configuration.fontScale
                    return localResources
                } else {
                    res.updateConfiguration(configuration, displayMetrics)
                }
            }
        }
        return res
    }

    /**
     * Keeps a single shared dialog: one still showing from an earlier call, possibly for another
     * activity, is dismissed and the field is overwritten. Does nothing when the activity is
     * finishing.
     */
    fun showProgress(activity: Activity) {
        if (activity.isFinishing) {
            return
        }
        if (progressDialog != null) {
            if (progressDialog!!.isShowing) {
                progressDialog!!.dismiss()
            }
        }
        val view = LayoutInflater.from(app).inflate(R.layout.progress_loading, null)
        progressDialog = ProgressDialog(activity, 2131952355)
        progressDialog!!.setCancelable(true)
        progressDialog!!.setCanceledOnTouchOutside(false)
        progressDialog!!.show()
        // Set after show() so the inflated layout replaces the content ProgressDialog builds when
        // it is first shown.
        progressDialog!!.setContentView(view)
        val window = progressDialog!!.window
        val lp = window!!.attributes
        window.setGravity(Gravity.CENTER)
        window.attributes = lp
    }

    fun initSdk() {
        LocalServer.initServer(app)
        LocalServer.startServer()
    }

    override fun onCreate() {
        super.onCreate()
        initApp()
    }

    companion object {
        /**
         * Set by initApp during onCreate and null before that.
         */
        private var instance: BoxApplication? = null
        fun getInstance(): BoxApplication? {
            return instance
        }

        /** The running application; throws before initApp has set it. */
        fun requireInstance(): BoxApplication {
            return instance!!
        }

        /**
         * Non-null accessor for Java and Kotlin callers; it throws a NullPointerException if used
         * before initApp runs.
         */
        @JvmStatic
        val app: BoxApplication
            get() = getInstance()!!
    }
}
