/*
 * Reports the device's place through one shared callback: register a LocationCallback, then call
 * requestLocation, and one of its three methods fires on the caller's thread, or none if no
 * callback is set. The lookup uses the network provider's last known fix, reverse-geocoded to one
 * address.
 */
package app.media

import android.annotation.SuppressLint
import android.content.Context
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.location.LocationManager
import com.jalvavan.boai.application.BoxApplication
import java.util.Locale

object LocationHelper {

    @JvmField
    var callback: LocationCallback? = null

    /**
     * Only one listener is kept; registering replaces the previous one, and release drops it.
     */
    fun registerCallback(listener: LocationCallback) {
        LocationHelper.callback = listener
    }

    fun release() {
        callback = null
    }

    @SuppressLint("MissingPermission")
    fun requestLocation() {
        val locationManager = BoxApplication.requireInstance()
            .getSystemService(Context.LOCATION_SERVICE) as LocationManager
        val providers = locationManager.getProviders(true)
        // If the network provider is not enabled, the result is onLocationException rather than
        // onLocationFail.
        if (providers.contains(LocationManager.NETWORK_PROVIDER)) {
            val location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER)
            // A null last location is a failed location.
            if (location != null) {
                val address = reverseGeocode(location)
                // Success reports the first address's first line with the address's own
                // coordinates; a null or empty lookup is a failure.
                if (address != null && address.size > 0) {
                    callback?.onLocationSuccess(
                        address[0].getAddressLine(0),
                        address[0].latitude,
                        address[0].longitude
                    )
                } else {
                    callback?.onLocationFail()
                }
            } else {
                callback?.onLocationFail()
            }
        } else {
            callback?.onLocationException()
        }
    }

    /**
     * Returns at most one address, or null for a null location or when the geocoder throws.
     */
    fun reverseGeocode(location: Location?): List<Address>? {
        var addresses: List<Address>? = null
        if (null == location) return addresses
        try {
            val geocoder = Geocoder(BoxApplication.requireInstance(), Locale.getDefault())
            addresses = geocoder.getFromLocation(location.latitude, location.longitude, 1)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return addresses
    }

    interface LocationCallback {
        fun onLocationSuccess(locationName: String?, latitude: Double, longitude: Double)
        fun onLocationFail()
        fun onLocationException()
    }

}
