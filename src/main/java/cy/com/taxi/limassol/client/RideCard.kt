/*
 * Renders one booking as a card: a header row with the reference at the left and the status at the
 * right, then the route, a muted line of date, time and price, and a driver line that appears only
 * when the driver name is not blank.
 */
package cy.com.taxi.limassol.client

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import cy.com.taxi.limassol.shared.Booking
import cy.com.taxi.limassol.shared.TaxiGlassCard
import cy.com.taxi.limassol.shared.taxiMuted
import cy.com.taxi.limassol.shared.taxiOrange

/** One ride row: reference and status, the route, when, and the driver once one is assigned. */
@Composable
internal fun RideCard(b: Booking) {
    TaxiGlassCard(Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                Text(b.reference, fontWeight = FontWeight.Bold)
                // Underscores become spaces for display, so a status such as "picked_up" reads
                // "picked up".
                Text(b.status.replace('_', ' '), color = taxiOrange, fontWeight = FontWeight.Bold)
            }
            Text("${b.pickup} → ${b.destination}")
            // trim drops the edge spaces left when the date or the price is empty; the gaps inside
            // stay as written.
            Text("${b.pickupDate} ${b.pickupTime}  ${b.price}".trim(), color = taxiMuted)
            if (b.driverName.isNotBlank()) Text("Driver: ${b.driverName} ${b.driverVehicle}".trim(), color = taxiMuted)
        }
    }
}
