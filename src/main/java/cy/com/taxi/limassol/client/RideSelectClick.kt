/*
 * Tap handler that makes the given ride the shared selected ride, replacing any earlier selection.
 */
package cy.com.taxi.limassol.client

import androidx.compose.runtime.MutableState
import cy.com.taxi.limassol.shared.Booking

internal class RideSelectClick(
    private val ride: Booking,
    private val selectedRide: MutableState<Booking?>
) : () -> Unit {
    override fun invoke() { selectedRide.value = ride }
}
