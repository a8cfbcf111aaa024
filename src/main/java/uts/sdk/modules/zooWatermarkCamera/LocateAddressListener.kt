/*
 * A one-shot location listener: the first fix unregisters it from the LocationManager, clears the
 * activity's locationListener field and passes the location to resolveAddress. The provider
 * callbacks are left empty.
 */
package uts.sdk.modules.zooWatermarkCamera

import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle

class LocateAddressListener(
    private val manager: LocationManager,
    private val activity: ZooWatermarkCameraActivity
) : LocationListener {
    override fun onLocationChanged(location: Location) {
        manager.removeUpdates(this)
        activity.locationListener = null
        activity.resolveAddress(location)
    }

    override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}

    override fun onProviderEnabled(provider: String) {}

    override fun onProviderDisabled(provider: String) {}
}
