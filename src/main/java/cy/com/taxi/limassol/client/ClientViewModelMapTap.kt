/*
 * Turns a tapped map point into a pickup or destination place, falling back to coordinates, then
 * recalculates discovery.
 */
package cy.com.taxi.limassol.client

import com.google.android.gms.maps.model.LatLng

private suspend fun ClientViewModel.applyMapTap(point: LatLng, forPickup: Boolean) {
    val place = reverseOrCoordinateFallback(
        lat = point.latitude,
        lng = point.longitude,
        label = if (forPickup) "Pinned pickup" else "Pinned destination"
    )
    if (forPickup) pickup = place else destination = place
    recalcDiscovery()
}
