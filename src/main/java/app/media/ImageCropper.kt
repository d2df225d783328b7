/*
 * Sets up an image crop from a file path to a destination path, building both URIs and passing
 * them with the aspect ratio, a request code and a colour set into the b API.
 */
package app.media

import android.app.Activity
import android.graphics.Color
import android.net.Uri
import android.text.TextUtils
import e.m.a.b

object ImageCropper {

	/**
	 * 裁剪指定路径的原图片并保存到另一个路径
	 *
	 * @param activity    Activity
	 * @param source      要裁切的图片路径，不能为空
	 * @param dest        裁切出来生成的图片路径，如果为空系统自动生成一个目标路径
	 * @param aspectRatioX 裁切区域X轴比例
	 * @param aspectRatioY 裁切区域Y轴比例
	 * @param requestCode 意图请求代码
	 *
	 * @return String 返回生成的图片路径
	 * */
	fun cropImage(activity: Activity, source: String, dest: String = "", aspectRatioX: Float = 4.0f,
					aspectRatioY: Float = 3.0f, requestCode: Int = 69): String {
		var mDestPath = dest
		val sourceUri: Uri = FileUtils.pathToUri(source)
		val destUri: Uri
		// An empty dest gets a random .jpg name in tempDir, and that path is what is returned.
		if (TextUtils.isEmpty(dest)) {
			val cutFile = FileUtils.createTempImageFile(FileUtils.tempDir)
			mDestPath = cutFile.absolutePath
			destUri = FileUtils.fileToUri(cutFile)
		} else {
			destUri = FileUtils.pathToUri(dest)
		}
		startCrop(activity, sourceUri, destUri, aspectRatioX, aspectRatioY, requestCode)
		// The path is returned right after startCrop returns, whether or not a file exists there
		// yet.
		return mDestPath
	}


	fun startCrop(activity: Activity, source: Uri, dest: Uri, aspectRatioX: Float, aspectRatioY: Float,
				requestCode: Int) {
		val uCrop: b = b.i(source, dest)
		// The same colour string is parsed and given to all four option setters.
		val options = createOptions("#6baae0")
		uCrop.l(options)
		uCrop.k(aspectRatioX, aspectRatioY)
		uCrop.j(activity, requestCode)
	}


	fun createOptions(colorTheme: String): b.a {
		val options = b.a()

		options.e(Color.parseColor(colorTheme))
		options.d(Color.parseColor(colorTheme))
		options.c(Color.parseColor(colorTheme))
		options.b(Color.parseColor(colorTheme))
		return options
	}
}
