/*
 * Wraps a close callback as a function object that just calls it.
 */
package cy.com.taxi.limassol.client

internal class SearchPlaceCloseAction(
    private val onClose: () -> Unit
) : () -> Unit {
    override fun invoke() { onClose() }
}
