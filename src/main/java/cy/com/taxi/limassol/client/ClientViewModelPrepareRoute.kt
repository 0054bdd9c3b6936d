/*
 * Recalculates discovery, passing the given timing straight through.
 */
package cy.com.taxi.limassol.client

internal suspend fun ClientViewModel.recalcDiscoveryFor(timing: String) {
    recalcDiscovery(timing = timing)
}
