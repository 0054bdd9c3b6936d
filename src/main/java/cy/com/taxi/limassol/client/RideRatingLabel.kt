/*
 * Fills a row with a star, a 6 dp gap and bold text that asks the user to review a ride's driver.
 */
package cy.com.taxi.limassol.client

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import cy.com.taxi.limassol.shared.Booking

@Composable
internal fun RowScope.RideRatingLabel(
    ride: Booking
) {
    // The null content description leaves the icon without its own spoken label, so the text
    // carries the meaning.
    Icon(Icons.Default.Star, null)
    Spacer(Modifier.width(6.dp))
    // A ride with no client rating asks for a first review. Any non-null rating switches the text
    // to editing.
    Text(if (ride.clientRating == null) "Rate & review Driver" else "Edit Driver review", fontWeight = FontWeight.Black)
}
