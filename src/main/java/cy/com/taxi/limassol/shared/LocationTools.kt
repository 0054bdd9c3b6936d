/*
 * Wraps the fused location provider's one-shot high-accuracy request in a suspend function that
 * resumes with the returned fix, or with null when the request fails.
 */
package cy.com.taxi.limassol.shared

import android.annotation.SuppressLint
import android.content.Context
import android.location.Location
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import com.google.android.gms.tasks.CancellationTokenSource
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume

/** Current GPS location (fused provider). Null when unavailable/denied/gps-off. */
@SuppressLint("MissingPermission")
suspend fun currentDeviceLocation(context: Context): Location? =
    suspendCancellableCoroutine { cont ->
        val cts = CancellationTokenSource()
        // If the caller's coroutine is cancelled, the token aborts the pending request, and the
        // isActive checks below stop a late callback from resuming it.
        cont.invokeOnCancellation { cts.cancel() }
        LocationServices.getFusedLocationProviderClient(context)
            .getCurrentLocation(Priority.PRIORITY_HIGH_ACCURACY, cts.token)
            .addOnSuccessListener { loc -> if (cont.isActive) cont.resume(loc) }
            .addOnFailureListener { if (cont.isActive) cont.resume(null) }
    }
