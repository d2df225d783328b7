package app.media

import android.net.Uri
import android.os.Environment
import android.text.TextUtils
import com.jalvavan.boai.application.BoxApplication
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream

object FileUtils {

    /**
     * The files root already ends with a separator, so this is the root followed by "zip".
     */
    val zipDir = DeviceInfo.getAppFilesPath().run { "${this}zip" }
    val tempDir = "${BoxApplication.requireInstance().getExternalFilesDir("temps")?.absolutePath}${File.separator}"


    fun deleteFile(path: String): Boolean {
        val localPath: String = path.replace("http://localhost/", "")
        if (!TextUtils.isEmpty(localPath) && localPath.startsWith("http://") || localPath.startsWith("https://")) {
            return false
        }
        return try {
            val file = File(localPath)
            if (file.exists()) file.delete() else false
        } catch (e: Exception) {
            false
        }
    }


	/**复制文件, 成功返回目的文件的绝对路径*/
	fun copyFile(srcFilePath: String?, newPath: String, fileName: String): String {
	    var inStream: InputStream? = null
	    var outStream: FileOutputStream? = null
	    val newfile = File(newPath, fileName)
	    try {
	        val srcFile = File(srcFilePath)
	        // A missing or null source, or any copy error, gives an empty string instead of a
	        // path.
	        if (srcFile.exists()) {
	            inStream = FileInputStream(srcFilePath)
	            outStream = FileOutputStream(newfile.toString())
	            val buffer = ByteArray(1024)
	            var byteRead: Int
				inStream.use { inStream ->
		            outStream.use { outStream ->
			            while (inStream.read(buffer).also { byteRead = it } != -1) {
			                outStream.write(buffer, 0, byteRead)
			            }
		            }
	            }
	        } else return ""
	    } catch (e: Exception) {
	        e.printStackTrace()
			return ""
	    } finally {
	        inStream?.close()
	        outStream?.close()
	    }
	    return newfile.absolutePath
	}



	fun createTempImageFile(dstFolder: String?): File {
		// The name is a random number from 100000 to 999999, an underscore, the current millis and
		// ".jpg"; nothing is created on disk.
		val newName = String.format("%s_%s%s",
				((Math.random() * 9 + 1) * 100000).toInt(), System.currentTimeMillis(), ".jpg")
		return File(dstFolder, newName)
	}


	fun fileToUri(file: File): Uri {
		return Uri.fromFile(file)
	}


	fun pathToUri(filePath: String): Uri {
		return fileToUri(File(filePath))
	}


	fun toLocalUrl(filePath: String): String {
	    return if (!TextUtils.isEmpty(filePath) && !filePath.startsWith("http://localhost/")) "http://localhost/$filePath" else filePath
	}

	/** Inside shared storage or the app's external files folder; the app's private folders stay out. */
	fun isInsideStorage(path: String): Boolean {
		// A null external files folder is dropped, and an IOException from resolving canonical
		// paths counts as outside.
		return try {
			listOfNotNull(Environment.getExternalStorageDirectory(), BoxApplication.requireInstance().getExternalFilesDir(null))
				.any { isInsideFolder(it.path, path) }
		} catch (e: IOException) {
			false
		}
	}

	fun isInsideFolder(folder: String, path: String): Boolean {
		val base = File(folder).canonicalPath
		// The trailing separator stops "/sdcard/ab" matching folder "/sdcard/a", and the folder
		// path itself is not inside it.
		val prefix = if (base.endsWith(File.separator)) base else base + File.separator
		return File(path).canonicalPath.startsWith(prefix)
	}

	fun fromLocalUrl(filePath: String): String {
	    return if (TextUtils.isEmpty(filePath)) "" else filePath.replace("http://localhost/", "")
	}

}
