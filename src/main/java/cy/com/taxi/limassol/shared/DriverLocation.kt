/*
 * Holds a driver's LatLng position; bearing and speed default to zero.
 */
package cy.com.taxi.limassol.shared

import com.google.android.gms.maps.model.LatLng

data class DriverLocation(
    val id: String,
    val point: LatLng,
    val bearing: Float = 0f,
    val speed: Float = 0f,
    val updatedAt: String = ""
)
