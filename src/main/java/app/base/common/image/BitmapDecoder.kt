package app.base.common.image

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory

/**
 * Decodes the whole file at full pixel size, with no sampling or scaling.
 */
object BitmapDecoder {

    /** Null when the file is missing or is not an image. */
    fun decode(context: Context, path: String): Bitmap? = BitmapFactory.decodeFile(path)
}
