/*
 * Tap handler that puts the given ride into the shared rating state, replacing any earlier ride.
 */
package cy.com.taxi.limassol.client

import androidx.compose.runtime.MutableState
import cy.com.taxi.limassol.shared.Booking

internal class RideRatingClick(
    private val ride: Booking,
    private val ratingRide: MutableState<Booking?>
) : () -> Unit {
    override fun invoke() { ratingRide.value = ride }
}
