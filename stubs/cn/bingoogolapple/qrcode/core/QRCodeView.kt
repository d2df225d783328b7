/*
 * Stand-in for the QR scanning view library (BGAQRCode), which is not served here; the names are
 * the ones QrScanActivity calls. The camera is the device's part: the view keeps its state (open,
 * spotting, torch). d(path) decodes a QR code from an image file with zxing and hands the text
 * (null when none is found) to the delegate.
 */
package cn.bingoogolapple.qrcode.core

import android.content.Context
import android.graphics.BitmapFactory
import android.util.AttributeSet
import android.widget.FrameLayout
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader

abstract class QRCodeView(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {

    /** The scan delegate: c() camera error, f(isDark) ambient brightness, d(result) scan result. */
    interface f_2 {
        fun c()
        fun f(b: Boolean)
        fun d(result: String?)
    }

    private var delegate: f_2? = null
    var isCameraOpen = false
        private set
    var isSpotting = false
        private set
    var isTorchOn = false
        private set

    fun setDelegate(delegate: f_2) {
        this.delegate = delegate
    }

    /** Torch on. */
    fun p() {
        isTorchOn = true
    }

    /** Torch off. */
    fun c() {
        isTorchOn = false
    }

    /** Opens the camera's preview. */
    fun w() {
        // Only a flag is set here; the library's view opens the device camera.
        isCameraOpen = true
    }

    /** Shows the scan frame and starts spotting. */
    fun A() {
        isSpotting = true
    }

    /** Closes the camera and hides the frame. */
    fun B() {
        isSpotting = false
        isTorchOn = false
        isCameraOpen = false
    }

    /** Destroys the view's camera part. */
    fun l() {
        B()
        delegate = null
    }

    /** Decodes the QR code in the image file at path. */
    fun d(path: String?) {
        // This decodes on the calling thread, while the library decodes in the background.
        delegate?.d(path?.let { decode(it) })
    }

    private fun decode(path: String): String? {
        val bitmap = BitmapFactory.decodeFile(path) ?: return null
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        val source = RGBLuminanceSource(bitmap.width, bitmap.height, pixels)
        return try {
            QRCodeReader().decode(BinaryBitmap(HybridBinarizer(source))).text
        } catch (e: Exception) {
            null
        }
    }
}
