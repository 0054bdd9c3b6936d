/*
 * Submits a wallet top-up request, then applies a fresh sync before confirming.
 */
package cy.com.taxi.limassol.client

suspend fun ClientViewModel.requestWalletTopupAndSync(amount: Double) {
    api.requestWalletTopup(amount)
    applySync(api.sync())
    message = "Add Money request sent for review."
}
