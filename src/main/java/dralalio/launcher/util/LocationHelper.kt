package dralalio.launcher.util

import android.content.Context
import android.location.Location
import android.location.LocationManager
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.tasks.Task
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Location lookups through the fused location client (also named LocationRequestFactory).
 */
object LocationHelper {

    /** Whether a location source is there at all. */
    fun isAvailable(context: Context): Boolean =
        (context.getSystemService(Context.LOCATION_SERVICE) as LocationManager?)?.allProviders?.isNotEmpty() == true

    fun createLocationRequest(): LocationRequest = LocationRequest.create()

    suspend fun getLastLocation(client: FusedLocationProviderClient): Location? = client.lastLocation.awaitOrNull()

    suspend fun requestSingleUpdate(client: FusedLocationProviderClient, request: LocationRequest): Location? =
        client.getCurrentLocation(request.priority, null).awaitOrNull()

    suspend fun getCurrentLocation(client: FusedLocationProviderClient, request: LocationRequest): Location? =
        requestSingleUpdate(client, request)

    /** The task's result, or null when it failed or was cancelled. */
    private suspend fun <T> Task<T>.awaitOrNull(): T? = suspendCancellableCoroutine { cont ->
        addOnCompleteListener { task -> cont.resume(if (task.isSuccessful) task.result else null) }
    }
}
