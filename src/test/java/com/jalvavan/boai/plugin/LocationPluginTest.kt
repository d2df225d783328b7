/*
 * Checks the Location plugin's getLocationByBMap action against Robolectric's LocationManager
 * shadow and the GeocoderShadow declared here, which replaces Geocoder.getFromLocation for this
 * class through @Config. A successful call needs three things: the fine-location permission, an
 * enabled network provider with a last known location, and at least one geocoded address. The
 * answer then carries that address's coordinates and its first address line. Without the
 * permission the plugin asks for it, so that case starts the call with exec and reads the answer
 * by id once the activity has received the permission result.
 */
package com.jalvavan.boai.plugin

import android.Manifest
import android.content.Context
import android.location.Address
import android.location.Location
import android.location.LocationManager
import com.jalvavan.boai.PageBridge
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import android.location.Geocoder
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.util.Locale

/** Plays the phone's geocoder: answers the addresses a test sets. */
@Implements(Geocoder::class)
class GeocoderShadow {
    companion object {
        /**
         * This lives in the companion, so a value stays set across tests; each test that depends
         * on it assigns it before making the call.
         */
        var addresses: List<Address> = emptyList()
    }

    /**
     * Returns at most maxResults of the preset addresses and ignores the coordinates it is given;
     * an empty list means no geocoding result.
     */
    @Implementation
    fun getFromLocation(latitude: Double, longitude: Double, maxResults: Int): List<Address> = addresses.take(maxResults)
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [GeocoderShadow::class])
class LocationPluginTest {

    private val app = RuntimeEnvironment.getApplication()
    /**
     * The shadow of the application's LocationManager, used to switch providers on and off and to
     * set the last fix.
     */
    private val manager = shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager)

    /**
     * Enables the network provider and gives it a last known location at these coordinates.
     */
    private fun networkAt(latitude: Double, longitude: Double) {
        manager.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true)
        manager.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, Location(LocationManager.NETWORK_PROVIDER).apply {
            this.latitude = latitude
            this.longitude = longitude
        })
    }

    @Test
    fun answersTheGeocodedNetworkLocation() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        networkAt(31.23, 121.47)
        GeocoderShadow.addresses = listOf(Address(Locale.CHINA).apply {
            latitude = 31.2304
            longitude = 121.4737
            setAddressLine(0, "Shanghai")
        })
        val answer = PageBridge().call("Location", "getLocationByBMap", JSONObject())!!
        val data = answer.data as JSONObject
        // The expected values are the Address's 31.2304 / 121.4737, not the 31.23 / 121.47 network
        // fix, so the answer takes its coordinates from the geocoded address.
        assertEquals(31.2304, data.getDouble("latitude"), 1e-9)
        assertEquals(121.4737, data.getDouble("longitude"), 1e-9)
        assertEquals("Shanghai", data.getString("address"))
    }

    @Test
    fun failsWithoutAddressOrNetworkProvider() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val page = PageBridge()
        // Three separate causes share one fail message: first the provider is disabled, then it is
        // enabled but has no last location, then a location exists but the geocoder returns
        // nothing.
        manager.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false)
        assertEquals("getLocationByBMap:fail 定位失败", page.call("Location", "getLocationByBMap", JSONObject())!!.msg)
        manager.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true)
        assertEquals("getLocationByBMap:fail 定位失败", page.call("Location", "getLocationByBMap", JSONObject())!!.msg)
        networkAt(1.0, 2.0)
        GeocoderShadow.addresses = emptyList()
        assertEquals("getLocationByBMap:fail 定位失败", page.call("Location", "getLocationByBMap", JSONObject())!!.msg)
    }

    @Test
    fun asksForThePermissionAndFailsWhenDenied() {
        val page = PageBridge()
        // exec returns an id without waiting, because the answer only arrives after the permission
        // request has been settled.
        val id = page.exec("Location", "getLocationByBMap", JSONObject())
        val request = shadowOf(page.activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.ACCESS_FINE_LOCATION), request.requestedPermissions.toList())
        // -1 is PackageManager.PERMISSION_DENIED; passing it back with the recorded request code
        // settles the pending call.
        page.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(-1))
        assertEquals("getLocationByBMap:fail 未打开权限", page.answer(id)!!.msg)
    }
}
