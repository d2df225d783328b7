/*
 * Reads a whole file into one byte array sized by its length and returns it as Base64 text with
 * Android's default flags.
 */
package app.media

import android.util.Base64
import java.io.File
import java.io.FileInputStream

object FileEncoder {

    fun encodeFileToBase64(path: String): String {
        val file = File(path)
        val inputStream = FileInputStream(file)
        val buffer = ByteArray(file.length().toInt())
        inputStream.read(buffer)
        inputStream.close()
		return Base64.encodeToString(buffer, Base64.DEFAULT)
    }

}
