/*
 * Cancels a booking, refreshes state from a fresh sync, then confirms.
 */
package cy.com.taxi.limassol.client

internal suspend fun ClientViewModel.cancelTripAndSync(
    reference: String,
) {
    api.cancelBooking(reference)
    applySync(api.sync())
    message = "Trip cancelled."
}
