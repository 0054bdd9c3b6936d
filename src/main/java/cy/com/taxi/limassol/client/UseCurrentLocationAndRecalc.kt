/*
 * Sets the pickup to the device's current location and reports that position to the API on the
 * way. It then recomputes discovery and calls onDone.
 */
package cy.com.taxi.limassol.client

import android.app.Application
import cy.com.taxi.limassol.shared.ApiException
import cy.com.taxi.limassol.shared.currentDeviceLocation

internal suspend fun ClientViewModel.useCurrentLocationAndRecalc(onDone: () -> Unit) {
    // A null location throws ApiException before anything is reported or changed.
    val location = currentDeviceLocation(getApplication<Application>())
        ?: throw ApiException("Taxi.com.cy could not detect your current location. Turn on Location and try again, or choose the pickup point on the map.")

    // Reporting the location is best effort; a failure must not block picking the pickup point.
    runCatching {
        api.reportClientLocation(
            location.latitude,
            location.longitude,
            location.accuracy,
            "pickup_current_location"
        )
    }

    pickup = reverseOrCoordinateFallback(location.latitude, location.longitude, "Current location")
    // Runs only after pickup is assigned, so the recalculation sees the new point.
    recalcDiscovery()
    onDone()
}
