/*
 * Shows a small, heavy black label naming the kind of a notice.
 */
package cy.com.taxi.limassol.client

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cy.com.taxi.limassol.shared.Notice
import cy.com.taxi.limassol.shared.taxiBlack

// Source/channel badge.
@Composable
internal fun InboxNoticeBadge(
    notice: Notice
) {
    // The checks run in order, so marketing in the source, in any case, wins even when a reference
    // exists. A whitespace-only reference counts as blank and gives UPDATE.
    Text(
        text = if (notice.source.contains("marketing", ignoreCase = true)) "MARKETING"
            else if (notice.reference.isNotBlank()) "RIDE" else "UPDATE",
        modifier = Modifier.padding(horizontal = 7.dp, vertical = 2.dp),
        color = taxiBlack,
        fontSize = 7.5.sp,
        fontWeight = FontWeight.Black
    )
}
