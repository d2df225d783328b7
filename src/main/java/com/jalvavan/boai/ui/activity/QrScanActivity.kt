/*
 * Scans a QR code from the live camera through a ZBarView, or from one gallery image, and reports
 * the outcome over EventBus. The activity is the view's delegate, and the camera view is driven in
 * onStart, onStop and onDestroy. The override d handles the result text. Non-empty text is posted
 * as a TaggedClassSet with the success code and Device as class, then the screen closes. Otherwise
 * a toast and a failure post follow, and the screen stays open.
 */
package com.jalvavan.boai.ui.activity

import android.annotation.SuppressLint
import android.os.Bundle
import android.text.TextUtils
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat

import cn.bingoogolapple.qrcode.core.QRCodeView
import cn.bingoogolapple.qrcode.zbar.ZBarView

import com.jalvavan.boai.R
import com.jalvavan.boai.plugin.Device
import com.luck.picture.lib.entity.LocalMedia
import com.trello.rxlifecycle3.components.support.RxFragmentActivity

import app.config.AppConfig
import app.classes.TaggedClassSet
import app.media.ImageLoader
import com.luck.picture.lib.basic.PictureSelector
import com.luck.picture.lib.config.SelectMimeType
import com.luck.picture.lib.interfaces.OnResultCallbackListener

import org.greenrobot.eventbus.EventBus

import java.util.ArrayList

@SuppressLint("Registered")
class QrScanActivity: RxFragmentActivity(), QRCodeView.f_2 {

    /**
     * Starts false and is flipped after each click; it decides both which view call runs and which
     * icon is shown.
     */
    private var flashOn: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_qr_scan)
        this.window.statusBarColor = ContextCompat.getColor(this, 2131099690)
        findViewById<ZBarView>(R.id.zbarview).setDelegate(this)
        //设置点击事件
        findViewById<ImageView>(R.id.flash).setOnClickListener {
            // Chooses p or c from the state before this click, then the flag flips.
            if (!flashOn) {
                findViewById<ZBarView>(R.id.zbarview).p()
            } else {
                //关闭闪光灯
                findViewById<ZBarView>(R.id.zbarview).c()
            }
            flashOn = !flashOn
            if (flashOn) {
                findViewById<ImageView>(R.id.flash).setImageResource(2131689472)
            } else {
                findViewById<ImageView>(R.id.flash).setImageResource(2131689473)
            }
        }

        findViewById<TextView>(R.id.sel_img).setOnClickListener {
            // Opens PictureSelector for images only, without a camera entry, with preview and at
            // most one pick, so result[0] is the only selection.
            val selectionModel = PictureSelector.create(this).openGallery(SelectMimeType.ofImage())
            selectionModel.setImageEngine(ImageLoader.getInstance())
            selectionModel.isDisplayCamera(false)
            selectionModel.isPreviewImage(true)
            selectionModel.setMaxSelectNum(1)
            selectionModel.forResult(object : OnResultCallbackListener<LocalMedia?> {
                override fun onResult(result: ArrayList<LocalMedia?>?) {
                    // 结果回调
                    if (result != null) {
                        // The real file path of the pick is handed to the view's d; cancelling
                        // does nothing and camera scanning continues.
                        findViewById<ZBarView>(R.id.zbarview).d(result[0]?.realPath)
                    }
                }

                override fun onCancel() {
                    // 取消
                }
            })
        }

    }

    override fun onStart() {
        super.onStart()
        findViewById<ZBarView>(R.id.zbarview).w() // 打开后置摄像头开始预览，但是并未开始识别
        findViewById<ZBarView>(R.id.zbarview).A() // 显示扫描框，并开始识别
    }

    override fun onStop() {
        findViewById<ZBarView>(R.id.zbarview).B() // 关闭摄像头预览，并且隐藏扫描框
        super.onStop()
    }

    override fun onDestroy() {
        findViewById<ZBarView>(R.id.zbarview).l(); // 销毁二维码扫描控件
        super.onDestroy()
    }
    /**
     * Delegate callbacks c and f are left empty.
     */
    override fun c() {

    }
    override fun f(b: Boolean) {

    }

    /**
     * Null or empty text counts as failure: a toast shows and a failure-coded event with the same
     * message is posted, with no finish so the user can retry. On success the event is posted
     * before finish.
     */
    override fun d(result: String?) {
        if (result != null && !TextUtils.isEmpty(result)) {
            EventBus.getDefault().post(TaggedClassSet(
                    result, AppConfig.getSuccessCode(), Device::class.java))
            this.finish()
        } else {
            Toast.makeText(this, "扫码失败，请重新尝试", Toast.LENGTH_SHORT).show()
            EventBus.getDefault().post(TaggedClassSet("扫码失败，请重新尝试", AppConfig.getFailCode(), Device::class.java))
        }
    }
}
