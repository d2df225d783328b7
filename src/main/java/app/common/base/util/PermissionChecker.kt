/*
 * Checks the app's current grants through ContextCompat; each public check names its permissions
 * and the private helper requires every one of them. Notifications are read from a runtime grant
 * or from the app-level setting, chosen by SDK level.
 */
package app.common.base.util

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat

/**
 * Reads the app's real permission grants.
 */
object PermissionChecker {

    /**
     * all() over an empty vararg would give true, but every caller here passes at least one
     * permission.
     */
    private fun granted(context: Context, vararg permissions: String): Boolean =
        permissions.all { ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED }

    fun hasCameraPermission(context: Context): Boolean = granted(context, Manifest.permission.CAMERA)

    fun hasLocationPermission(context: Context): Boolean = granted(context, Manifest.permission.ACCESS_FINE_LOCATION)

    fun hasMicrophonePermission(context: Context): Boolean = granted(context, Manifest.permission.RECORD_AUDIO)

    /**
     * Both must be granted; holding only READ_CALENDAR gives false.
     */
    fun hasCalendarPermission(context: Context): Boolean =
        granted(context, Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR)

    /** Notifications need the POST_NOTIFICATIONS grant from Android 13 on; before that, the app's switch. */
    fun hasNotificationPermission(context: Context): Boolean =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) granted(context, Manifest.permission.POST_NOTIFICATIONS)
        else NotificationManagerCompat.from(context).areNotificationsEnabled()
}
