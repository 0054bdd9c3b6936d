/*
 * Keeps a route's distance, minutes, price text, encoded polyline, point list and quote token
 * together.
 */
package cy.com.taxi.limassol.shared

import com.google.android.gms.maps.model.LatLng

data class RouteQuote(
    val distanceKm: Double,
    val durationMinutes: Int,
    val price: String,
    val encodedPolyline: String,
    val path: List<LatLng>,
    val quoteToken: String
)
