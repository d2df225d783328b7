/*
 * Reads facts about the running app and device from Android and Java APIs, mostly returning them
 * as display strings. Every member stands alone and keeps no state. The only chain is
 * getMacAddress: it asks getLocalIpAddress for an address, finds the network interface holding
 * that address, and formats that interface's hardware bytes.
 */
package app.media

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.os.BatteryManager
import android.os.Build
import android.provider.Settings

import java.net.InetAddress
import java.net.NetworkInterface
import java.net.SocketException

object PhoneInfo {
    /**
     * 获取当前App的版本号
     */
    fun getAppVersion(context: Context): String {
        // Stays "0" if the package lookup throws NameNotFoundException.
        var version = "0"
        val manager = context.packageManager
        try {
            val info = manager.getPackageInfo(context.packageName, 0)
            version = info.versionName
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }
        return version
    }

    /**
     * 获取系统版本号
     */
    val osVersion: String
        get() = Build.VERSION.RELEASE


    /**
     * 获取运行APP的手机厂商信息
     */
    val brand: String
        get() = Build.BRAND

    /**
     * 获取运行APP的手机的机型
     */
    val model: String
        get() = Build.MODEL

    /**
     * 屏幕分辨率, e.g. "1080x1920"
     */
    fun screenInfo(activity: Activity): String {
        val metrics = activity.resources.displayMetrics
        // Pixel size from the activity's current display metrics, width first, e.g. 1080 and 1920
        // give "1080x1920".
        return "${metrics.widthPixels}x${metrics.heightPixels}"
    }

    /**
     * 当前网络类型, "none" when offline
     */
    fun networkInfo(activity: Activity): String {
        val manager = activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // activeNetworkInfo is null when there is no active network, which yields "none".
        // Otherwise this is the type name, e.g. "WIFI" or "MOBILE".
        return manager.activeNetworkInfo?.typeName ?: "none"
    }

    /**
     * 电量百分比, e.g. "80%"
     */
    fun batteryInfo(activity: Activity): String {
        val manager = activity.getSystemService(Context.BATTERY_SERVICE) as BatteryManager
        // The capacity property is an integer percentage, e.g. 80 becomes "80%".
        return "${manager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)}%"
    }

    /**
     * 获得Android ID
     */
    fun getAndroidId(context: Context): String {
        return Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
    }

    /**
     * 获取第一个非回环的IPv4地址
     */
    fun getLocalIpAddress(): InetAddress? {
        try {
            val enNetI = NetworkInterface.getNetworkInterfaces()
            var ip: InetAddress? = null
            while (enNetI.hasMoreElements()) {
                val netInterface = enNetI.nextElement()
                val enumIpAddress = netInterface.inetAddresses
                while (enumIpAddress.hasMoreElements()) {
                    val inetAddress = enumIpAddress.nextElement()
                    // An address is kept only if it is not loopback and its text has no colon,
                    // which filters out IPv6 forms. The first kept address breaks out of this
                    // interface's loop.
                    ip = if (inetAddress.isLoopbackAddress == false
                        && inetAddress.hostAddress.indexOf(":") == -1
                    )
                        inetAddress
                    else null
                    if (ip != null) {
                        break
                    }
                }
                // Returns from the first interface, in enumeration order, that holds a matching
                // address.
                if (ip != null) {
                    return ip
                }
            }
        } catch (e: SocketException) {
            e.printStackTrace()
        }

        // Reached when no interface has a matching address, or when enumeration threw
        // SocketException.
        return null
    }

    /**
     * 获取mac地址
     */
    fun getMacAddress(context: Context): String {
        var strMac: String? = null
        try {
            // Any exception from here to the formatting below is swallowed, leaving strMac null.
            val netWork = NetworkInterface.getByInetAddress(getLocalIpAddress())
            val address = netWork.hardwareAddress
            val buf = StringBuffer()
            var count = 0
            while (count < address.size) {
                if (count != 0) {
                    buf.append(':')
                }
                // Masking with 0xFF turns the signed byte into 0..255, e.g. byte -1 gives "ff". A
                // single digit is padded, so 0x0A gives "a", then "0a".
                var str = Integer.toHexString(address[count].toInt() and 0xFF)
                if (str.length == 1) {
                    str = "0$str"
                }
                buf.append(str)
                count++
            }
            // Six bytes 0A 1B 2C 3D 4E 5F end up as "0A:1B:2C:3D:4E:5F".
            strMac = buf.toString().toUpperCase()
        } catch (e: Exception) {
        }

        // If any step above threw, strMac is null, and toString() on a null String? returns the
        // text "null".
        return strMac.toString()
    }
}
