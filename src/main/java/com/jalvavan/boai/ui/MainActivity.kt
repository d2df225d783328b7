/*
 * Demo screen whose buttons start media capture or selection through PictureSelector, or show
 * device and permission details in a toast. onCreate binds each button to a companion function
 * that receives the activity explicitly. Photo results go through deliverPickedMedia to
 * handlePickedMedia, and photo cancels pass null along the same path. Video results go through
 * deliverPickedResult to sendPickedMediaResult, and video cancels are ignored. Recording length is
 * shared through the PictureConfig singleton: recordVideo and scanWithCamera write it before
 * opening the camera, and every camera flow reads it back.
 */
package com.jalvavan.boai.ui

import android.os.Bundle
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import app.media.ImageLoader
import app.common.base.util.PermissionChecker
import app.common.base.util.PictureConfig
import app.media.PhoneInfo
import com.jalvavan.boai.R
import com.luck.picture.lib.entity.LocalMedia
import com.mikhaellopez.circularprogressbar.CircularProgressBar
import com.luck.picture.lib.basic.PictureSelector
import com.luck.picture.lib.config.SelectMimeType
import com.luck.picture.lib.interfaces.OnResultCallbackListener
import org.json.JSONArray
import org.json.JSONObject

class MainActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // Held in a local so each click lambda can pass the activity to the companion functions,
        // which have no receiver of their own.
        val currentActivity = this
        findViewById<TextView>(R.id.paizhao).setOnClickListener { takePhoto(currentActivity, it) }
        findViewById<TextView>(R.id.xiangce).setOnClickListener { pickPhoto(currentActivity, it) }
        findViewById<TextView>(R.id.luxiang).setOnClickListener { recordVideo(currentActivity, it) }
        findViewById<TextView>(R.id.xiangceshiping).setOnClickListener { pickVideo(currentActivity, it) }
        findViewById<TextView>(R.id.getSystemInfo).setOnClickListener { showSystemInfo(currentActivity, it) }
        findViewById<TextView>(R.id.getSystemPermissionInfo).setOnClickListener { showPermissionInfo(currentActivity, it) }
        findViewById<TextView>(R.id.scanCamera).setOnClickListener { scanWithCamera(currentActivity, it) }
        val progressBar = findViewById<CircularProgressBar>(R.id.progressBar)
        // Indeterminate mode makes the bar animate continuously instead of showing a progress
        // value.
        progressBar.indeterminateMode = true
    }

    private fun scanWithCamera(currentActivity: MainActivity, view: View) {
        // The 15-second value is written to the shared config first and read back two lines later;
        // it stays set for later camera flows until another write.
        PictureConfig.getInstance().setRecordSeconds(15)
        val camera = PictureSelector.create(currentActivity).openCamera(SelectMimeType.ofVideo())
        camera.setRecordVideoMaxSecond(PictureConfig.getInstance().recordSeconds)
        camera.forResult(object : OnResultCallbackListener<LocalMedia> {
            override fun onResult(result: ArrayList<LocalMedia>) {
                println("aaaaaa111")
            }

            override fun onCancel() {
                println("aaaaaa2222")
            }
        })

    }


    /**
     * Does nothing for null; otherwise builds an object whose tempFilePaths is the text form of
     * key, for example "[]" when key is empty, and whose tempFiles is the JSON array.
     */
    fun sendPickedMediaResult(picked: ArrayList<LocalMedia>?) {
        if (picked != null) {
            val key = ArrayList<LocalMedia>()
            val tempFiles = JSONArray()
            for (item in picked) {
            }
            val result = JSONObject()
                    .put("tempFilePaths", key.toString())
                    .put("tempFiles", tempFiles)
        }

    }

    /**
     * A null list, which the photo flows send on cancel, skips the loop.
     */
    fun handlePickedMedia(picked: ArrayList<LocalMedia>?) {
        if (picked != null) {
            for (item in picked) {
            }
        }
    }

    /**
     * Entry point for photo results and photo cancels.
     */
    fun deliverPickedMedia(photo: ArrayList<LocalMedia>?) {
        handlePickedMedia(photo)
    }

    /**
     * Entry point for video results; video cancels never reach it.
     */
    fun deliverPickedResult(result: ArrayList<LocalMedia>?) {
        sendPickedMediaResult(result)
    }

    companion object {
        /**
         * This flow sets no record length itself, so it uses whatever value recordVideo or
         * scanWithCamera last stored.
         */
        fun takePhoto(currentActivity: MainActivity, view: View?) {
            val camera = PictureSelector.create(currentActivity).openCamera(SelectMimeType.ofImage())
            camera.setRecordVideoMaxSecond(PictureConfig.getInstance().recordSeconds)
            camera.forResult(object : OnResultCallbackListener<LocalMedia> {
                override fun onResult(result: ArrayList<LocalMedia>) {
                    currentActivity.deliverPickedMedia(result)
                }

                override fun onCancel() {
                    currentActivity.deliverPickedMedia(null)
                }
            })
        }

        fun pickPhoto(currentActivity: MainActivity, view: View?) {
            val gallery = PictureSelector.create(currentActivity).openGallery(SelectMimeType.ofImage())
            gallery.setImageEngine(ImageLoader.getInstance())
            // At most six images can be selected, and the grid column count is taken from the
            // config's maxSelect value.
            gallery.setMaxSelectNum(6)
            gallery.setImageSpanCount(PictureConfig.getInstance().maxSelect)
            gallery.isDirectReturnSingle(true)
            gallery.forResult(object : OnResultCallbackListener<LocalMedia> {
                override fun onResult(result: ArrayList<LocalMedia>?) {
                    currentActivity.deliverPickedMedia(result)
                }

                override fun onCancel() {
                    currentActivity.deliverPickedMedia(null)
                }
            })
        }

        fun recordVideo(currentActivity: MainActivity, view: View?) {
            // Sets a 50-second limit before opening the camera; this also changes the value
            // takePhoto will later read.
            PictureConfig.getInstance().setRecordSeconds(50)
            val camera = PictureSelector.create(currentActivity).openCamera(SelectMimeType.ofVideo())
            camera.setRecordVideoMaxSecond(PictureConfig.getInstance().recordSeconds)
            camera.forResult(object : OnResultCallbackListener<LocalMedia> {
                override fun onResult(result: ArrayList<LocalMedia>) {
                    currentActivity.deliverPickedResult(result)
                }

                override fun onCancel() {}
            })
        }

        fun pickVideo(currentActivity: MainActivity, view: View?) {
            val gallery = PictureSelector.create(currentActivity).openGallery(SelectMimeType.ofVideo())
            gallery.setImageEngine(ImageLoader.getInstance())
            // Grid columns come from spanCount; no selection limit is set here, so the library's
            // default applies.
            gallery.setImageSpanCount(PictureConfig.getInstance().spanCount)
            gallery.forResult(object : OnResultCallbackListener<LocalMedia> {
                override fun onResult(result: ArrayList<LocalMedia>?) {
                    currentActivity.deliverPickedResult(result)
                }

                override fun onCancel() {}
            })
        }

        fun showSystemInfo(currentActivity: MainActivity, view: View?) {
            val brand = PhoneInfo.brand
            val model = PhoneInfo.model
            val system = PhoneInfo.osVersion
            val screen = PhoneInfo.screenInfo(currentActivity)
            val network = PhoneInfo.networkInfo(currentActivity)
            val battery = PhoneInfo.batteryInfo(currentActivity)
            // The parts are joined with no separators, so brand "X" and model "Y" show as "XY…" in
            // a short toast.
            Toast.makeText(currentActivity, brand + model + system + screen + network + battery, Toast.LENGTH_SHORT).show()
        }

        fun showPermissionInfo(currentActivity: MainActivity, view: View?) {
            val camera = PermissionChecker.hasCameraPermission(currentActivity)
            val location = PermissionChecker.hasLocationPermission(currentActivity)
            val microphone = PermissionChecker.hasMicrophonePermission(currentActivity)
            val calendar = PermissionChecker.hasCalendarPermission(currentActivity)
            val notification = PermissionChecker.hasNotificationPermission(currentActivity)
            // Each Boolean is shown as "true" or "false" right after its label.
            Toast.makeText(currentActivity, "摄像头权限$camera" + "定位权限" + location + "麦克风权限" + microphone + "日历权限" + calendar + "通知权限" + notification, Toast.LENGTH_SHORT).show()
        }
    }
}
