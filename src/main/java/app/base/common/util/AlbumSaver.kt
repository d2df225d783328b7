/*
 * Copies a local file into the shared image or video collection through the content resolver. The
 * two public functions only pick the collection URI and MIME type. save resolves the path, inserts
 * a row named after the file, and streams the bytes into the new entry.
 */
package app.base.common.util

import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.provider.MediaStore
import app.media.FileUtils
import java.io.File

/**
 * Copies a file into the shared photo or video collection.
 */
object AlbumSaver {

    fun saveImage(context: Context, path: String): Boolean =
        save(context, path, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/jpeg")

    fun saveVideo(context: Context, path: String): Boolean =
        save(context, path, MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "video/mp4")

    /** False when the file is missing or the collection refuses it. */
    private fun save(context: Context, path: String, collection: Uri, mimeType: String): Boolean {
        val file = File(FileUtils.fromLocalUrl(path))
        if (!file.isFile) return false
        val values = ContentValues()
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, file.name)
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType)
        return try {
            val uri = context.contentResolver.insert(collection, values) ?: return false
            val out = context.contentResolver.openOutputStream(uri) ?: return false
            // use closes both streams even when the copy throws. Any exception is printed and
            // turns into false.
            out.use { stream -> file.inputStream().use { it.copyTo(stream) } }
            true
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
    }
}
