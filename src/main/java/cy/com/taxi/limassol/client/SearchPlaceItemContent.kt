/*
 * Renders one search-result row per call: the caller passes a list index, the row reads that
 * suggestion, and a tap runs a SearchPlaceSelectAction built from the view model, the suggestion,
 * the pickup flag and the close callback.
 */
package cy.com.taxi.limassol.client

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cy.com.taxi.limassol.shared.PlaceSuggestion
import cy.com.taxi.limassol.shared.taxiBlack
import cy.com.taxi.limassol.shared.taxiMuted

/**
 * A single row of the place search results: the suggestion's main text in bold and its secondary text below,
 * the whole row clickable.
 */
internal class SearchPlaceItemContent(
    private val items: List<PlaceSuggestion>,
    private val vm: ClientViewModel,
    private val forPickup: Boolean,
    private val onClose: () -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie in 0 until items.size, or the list lookup throws.
        val s = items[index]
        // Keyed on all four inputs, so the same action is reused across recompositions and rebuilt
        // only when one of them changes.
        val onPlaceClick = remember(vm, s, forPickup, onClose) { SearchPlaceSelectAction(vm, s, forPickup, onClose) }
        // Because clickable comes before padding, the 12dp vertical padding falls inside the
        // full-width touch area.
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
            modifier = Modifier.fillMaxWidth().clickable(onClick = onPlaceClick).padding(vertical = 12.dp),
        ) {
            Text(s.label, color = taxiBlack, fontWeight = FontWeight.Bold)
            Text(s.secondary, color = taxiMuted, fontSize = 12.sp)
        }
    }
}
