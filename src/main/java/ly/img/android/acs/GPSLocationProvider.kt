/*
 * Tracks the device position from the GPS provider. onStart seeds location with the last known fix
 * and subscribes to updates, and each update replaces that value. onStop unsubscribes.
 */
package ly.img.android.acs

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import ly.img.android.pesdk.ui.utils.PermissionRequest

/** Follows the GPS between onStart and onStop while the app holds the location permission. */
@SuppressLint("MissingPermission")
class GPSLocationProvider(private val context: Context) : LocationListener {
    private val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager

    var location: Location? = null
        private set

    fun onStart() {
        // Without the fine location permission nothing is requested, and location keeps its
        // earlier value, which is null at first.
        if (PermissionRequest.hasAllPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)) {
            location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER)
            // Asks for updates every 1000 ms, whatever the distance moved.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000L, 0f, this)
        }
    }

    fun onStop() = locationManager.removeUpdates(this)

    override fun onLocationChanged(location: Location) {
        this.location = location
    }
}
