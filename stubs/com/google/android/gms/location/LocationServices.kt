// Stand-in for Google Play services location (com.google.android.gms:play-services-location), which
// needs Google Play services on the device: the fused client and the settings client answer from
// Android's LocationManager. Task types come from the real play-services-tasks.
package com.google.android.gms.location

import android.content.Context
import android.location.Location
import android.location.LocationManager
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.Status
import com.google.android.gms.tasks.CancellationToken
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

object LocationServices {
    @JvmStatic
    fun getFusedLocationProviderClient(context: Context) = FusedLocationProviderClient(context)

    @JvmStatic
    fun getSettingsClient(context: Context) = SettingsClient(context)
}

object Priority {
    const val PRIORITY_HIGH_ACCURACY = 100
}

class LocationRequest private constructor(val priority: Int) {
    companion object {
        @JvmStatic
        fun create() = LocationRequest(Priority.PRIORITY_HIGH_ACCURACY)
    }
}

class LocationSettingsRequest private constructor(val requests: List<LocationRequest>) {
    class Builder {
        private val requests = ArrayList<LocationRequest>()
        fun addLocationRequest(request: LocationRequest) = apply { requests.add(request) }
        fun build() = LocationSettingsRequest(requests)
    }
}

class LocationSettingsResponse

private fun Context.locationManager() = getSystemService(Context.LOCATION_SERVICE) as LocationManager

class FusedLocationProviderClient(private val context: Context) {
    /** The newest fix among the enabled providers' last known locations, or null. */
    val lastLocation: Task<Location?>
        get() = Tasks.forResult(newestKnownLocation())

    /** There is no fused engine here: the newest known fix of an enabled provider is current. */
    fun getCurrentLocation(priority: Int, token: CancellationToken?): Task<Location?> =
        Tasks.forResult(newestKnownLocation())

    private fun newestKnownLocation(): Location? {
        val manager = context.locationManager()
        return try {
            manager.getProviders(true).mapNotNull { manager.getLastKnownLocation(it) }.maxByOrNull { it.time }
        } catch (e: SecurityException) {
            null
        }
    }
}

class SettingsClient(private val context: Context) {
    /** Succeeds while location is turned on, else fails with SETTINGS_CHANGE_UNAVAILABLE (8502). */
    fun checkLocationSettings(request: LocationSettingsRequest): Task<LocationSettingsResponse> {
        val manager = context.locationManager()
        return if (manager.isLocationEnabled && manager.getProviders(true).isNotEmpty()) {
            Tasks.forResult(LocationSettingsResponse())
        } else {
            Tasks.forException(ApiException(Status(8502)))
        }
    }
}
