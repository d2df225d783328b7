/*
 * Stand-in for the library's ZBar scanning view; see QRCodeView.
 */
package cn.bingoogolapple.qrcode.zbar

import android.content.Context
import android.util.AttributeSet
import cn.bingoogolapple.qrcode.core.QRCodeView

/**
 * This stub decodes with zxing, not the ZBar decoder.
 */
class ZBarView(context: Context, attrs: AttributeSet?) : QRCodeView(context, attrs)
