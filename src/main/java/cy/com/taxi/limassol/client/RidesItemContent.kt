/*
 * Renders one row of a lazy rides list. It looks up the booking by index, shows its card in a
 * clickable box and may add a rating button underneath. Clicks go to small action objects that
 * receive the shared selectedRide and ratingRide states.
 */
package cy.com.taxi.limassol.client

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import cy.com.taxi.limassol.shared.Booking
import cy.com.taxi.limassol.shared.taxiBlack
import cy.com.taxi.limassol.shared.taxiOrange
import cy.com.taxi.limassol.shared.taxiRadiusMedium

/**
 * One instance can render any row by index; section is read on each composition to decide the
 * button.
 */
internal class RidesItemContent(
    private val items: List<Booking>,
    private val vm: ClientViewModel,
    private val selectedRide: MutableState<Booking?>,
    private val section: MutableState<String>,
    private val ratingRide: MutableState<Booking?>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // index must lie within items, so the caller's item count must equal items.size or this
        // throws.
        val b = items[index]
        Column(Modifier, Arrangement.Top, Alignment.Start) {
            // remember keyed on b keeps the same click object across recompositions, rebuilding it
            // only when this row's booking changes.
            Box(Modifier.clickable(onClick = remember(b) { RideSelectClick(b, selectedRide) })) { RideCard(b) }
            // Completed past rides with a driver can be rated when feedback is enabled
            if (section.value == "Past" && b.status == "completed" && b.driverName.isNotBlank() && vm.settings.clientFeedbackEnabled) Button(onClick = remember(b) { RideRatingClick(b, ratingRide) }, modifier = Modifier.fillMaxWidth().padding(top = 7.dp), shape = RoundedCornerShape(taxiRadiusMedium), colors = ButtonDefaults.buttonColors(containerColor = taxiOrange, contentColor = taxiBlack)) { RideRatingLabel(b) }
        }
    }
}
