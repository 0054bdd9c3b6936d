/*
 * A labelled address with its place id, coordinates and default flag.
 */
package cy.com.taxi.limassol.shared

data class SavedAddress(
    val id: String,
    val label: String,
    val address: String,
    val placeId: String,
    val lat: Double,
    val lng: Double,
    val isDefault: Boolean
)
