/*
 * Pairs an id and a label with one map coordinate.
 */
package cy.com.taxi.limassol.shared

import com.google.android.gms.maps.model.LatLng

data class Place(
    val id: String,
    val label: String,
    val point: LatLng
)
