/*
 * Runs one place search for query and stores the suggestions in results.
 */
package cy.com.taxi.limassol.client

import androidx.compose.runtime.MutableState
import cy.com.taxi.limassol.shared.PlaceSuggestion
import kotlinx.coroutines.CoroutineScope

internal class SearchPlacesAction(
    private val vm: ClientViewModel,
    private val query: String,
    private val results: MutableState<List<PlaceSuggestion>>
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        // On any failure, results keeps its previous list.
        runCatching { vm.searchPlaces(query) }.onSuccess { found -> results.value = found }
    }
}
