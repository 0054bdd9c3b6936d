/*
 * Resolves an autocomplete suggestion to a Place in Cyprus and assigns it to pickup or
 * destination, then calls onDone before recomputing discovery.
 */
package cy.com.taxi.limassol.client

import cy.com.taxi.limassol.shared.ApiException
import cy.com.taxi.limassol.shared.Place
import cy.com.taxi.limassol.shared.PlaceSuggestion

suspend fun ClientViewModel.selectSuggestionAndRecalc(s: PlaceSuggestion, forPickup: Boolean, onDone: () -> Unit) {
    // The suggestion's own point is used only when it is valid; otherwise its id is resolved
    // through placeDetails and checked again below.
    val point = s.point?.takeIf { validCyprusPoint(it) }
    val resolved = if (point != null) Place(s.id, s.description, point)
    else {
        if (s.id.isBlank()) throw ApiException("That address did not include a map position. Choose another suggestion, tap the map, or use your current location.")
        api.placeDetails(s.id)
    }
    if (!validCyprusPoint(resolved.point)) throw ApiException("Choose a location in Cyprus.")
    if (forPickup) pickup = resolved else destination = resolved
    onDone()
    recalcDiscovery()
}
