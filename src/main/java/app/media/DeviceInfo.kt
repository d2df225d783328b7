package app.media

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.telephony.TelephonyManager
import android.text.TextUtils
import app.storage.StorageManager
import com.jalvavan.boai.application.BoxApplication
import java.io.File
import java.net.NetworkInterface
import java.util.Collections

object DeviceInfo {

    // string resource id
    const val resId = 2131886107
    const val platformId = "android"
    const val platform = "Android"
    const val deviceType = "mobile"

    /**
     * @return The string resource id.
     */
    fun getResId(): Int = resId


	/**
	 * @return The platform ID of the device.
	 */
	fun getPlatformId(): String = platformId


	/**
	 * @return The app files directory path, ending with a separator.
	 */
	fun getAppFilesPath(): String {
		// Ends with a separator so callers can append names directly, e.g. FileUtils.zipDir
		// becomes "<root>/zip".
		return "${StorageManager.rootDirPath}${File.separator}"
	}


	fun getBrand(): String = Build.BRAND


	fun getModel(): String = Build.MODEL


	/**
	 * Returns "" when the device id is null or the lookup throws; the exception is only printed.
	 */
	@SuppressLint("MissingPermission")
	@Synchronized
	fun getDeviceId(): String {
		var id = ""
		try {
			val tm = BoxApplication.requireInstance().getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
			id = tm.deviceId ?: ""
		}
		catch (e: Exception) {
			e.printStackTrace()
		}
		return id
	}


	/**
	 * Retrieves the MAC address of the WLAN network interface.
	 *
	 * @return The WLAN MAC address in the format "XX:XX:XX:XX:XX:XX",
	 * or an empty string if not found or an error occurs.
	 */
	@Synchronized
	fun getWlanMac(): String {
		var macAddress = ""
		try {
			val interfaces: List<NetworkInterface> = Collections.list(NetworkInterface.getNetworkInterfaces())
			for (intf in interfaces) {
				// Only wlan0 is checked, ignoring case; a null hardware address returns "" without
				// trying other interfaces.
				if (intf.name.equals("wlan0", ignoreCase = true)) {
					val mac: ByteArray = intf.hardwareAddress ?: return macAddress
					val res1 = StringBuilder()
					for (aMac: Byte in mac) {
						// %02X prints each byte as two unsigned uppercase hex digits: bytes 0x0A,
						// 0xFF give "0A:FF:" before the trailing colon is dropped.
						res1.append(String.format("%02X:", aMac))
					}
					if (res1.isNotEmpty()) res1.deleteCharAt(res1.length - 1)
					return res1.toString()
				}
			}
		}
		catch (e: Exception) {
			e.printStackTrace()
		}
		return macAddress
	}


	/**
	 * return the platform type
	 */
	fun getPlatform(): String = platform


	/**
	 * Get the Android OS version.
	 */
	fun getOsVersion(): String = Build.VERSION.RELEASE


	/**
	 * return the device type.
	 */
	fun getDeviceType(): String = deviceType


	/**
	 * get the application's package name
	 */
	@Synchronized
	fun getPackageName(): String {
		// Lookup exceptions are not caught here, and AppConfig calls this while it initializes.
		val packageName = BoxApplication.requireInstance()
				.packageManager
				.getPackageInfo(BoxApplication.requireInstance().packageName, 0)
				.packageName ?: ""
		return packageName
	}


	@SuppressLint("HardwareIds", "MissingPermission")
	@Synchronized
	fun getAndroidId(): String {
		val context = BoxApplication.requireInstance()
		var androidID: String = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
		// Falls back to the telephony device id when ANDROID_ID is null or empty.
		if (TextUtils.isEmpty(androidID)) {
			val mTelephony = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
			androidID = mTelephony.deviceId
		}
		return androidID
	}


	/**
	 * @return The version number of the currently running application.
	 */
	@Synchronized
	fun getVersionCode(): Long {
		val context = BoxApplication.requireInstance()
		val pm = context.packageManager
		val pi = pm.getPackageInfo(context.packageName, 0)
		// longVersionCode exists from API 28 (P); older releases read the int versionCode, widened
		// to Long.
		return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) pi.longVersionCode else pi.versionCode.toLong()
	}


	/**
	 * @return The version name of the currently running application.
	 */
	@Synchronized
	fun getVersionName(): String {
		val context = BoxApplication.requireInstance()
		val pm = context.packageManager
		val pi = pm.getPackageInfo(context.packageName, 0)
		// A package without a version name gives "".
		val appVersionName = pi.versionName ?: ""
		return appVersionName
	}


	/**
	 * Open the phone settings activity to the current application's details screen.
	 */
	fun openAppSettings() {
		val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
		// Needed because the activity is started from the application context, not from an
		// Activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
		val uri = Uri.fromParts("package", getPackageName(), null)
		intent.setData(uri)
		// If no activity handles the intent, the exception is printed and ignored.
		try {
			BoxApplication.requireInstance().startActivity(intent)
		}
		catch (e: Exception) {
			e.printStackTrace()
		}
	}

}
