/*
 * Saves a place under a label and stores the hub returned by the api on the view model.
 */
package cy.com.taxi.limassol.client

import cy.com.taxi.limassol.shared.SavedAddress
import cy.com.taxi.limassol.shared.Place

suspend fun ClientViewModel.saveAddress(label: String, place: Place, isDefault: Boolean) {
    hub = api.saveAddress(SavedAddress("", label, place.label, place.id, place.point.latitude, place.point.longitude, isDefault))
}
