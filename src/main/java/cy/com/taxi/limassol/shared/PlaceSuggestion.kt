package cy.com.taxi.limassol.shared

import com.google.android.gms.maps.model.LatLng

/**
 * point is null when the autocomplete answer carried no coordinates; place details then resolve it.
 */
data class PlaceSuggestion(
    val id: String,
    val label: String,
    val secondary: String,
    val description: String,
    val point: LatLng?
)
