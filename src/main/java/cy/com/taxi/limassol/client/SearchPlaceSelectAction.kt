/*
 * Click handler for one suggestion: forwards it, the forPickup flag and onClose wrapped as
 * SearchPlaceCloseAction to vm.selectSuggestion.
 */
package cy.com.taxi.limassol.client

import cy.com.taxi.limassol.shared.PlaceSuggestion

internal class SearchPlaceSelectAction(
    private val vm: ClientViewModel,
    private val suggestion: PlaceSuggestion,
    private val forPickup: Boolean,
    private val onClose: () -> Unit
) : () -> Unit {
    override fun invoke() {
        vm.selectSuggestion(suggestion, forPickup, SearchPlaceCloseAction(onClose))
    }
}
