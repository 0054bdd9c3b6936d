/*
 * Marks a card as default by id and stores the returned hub.
 */
package cy.com.taxi.limassol.client

suspend fun ClientViewModel.setDefaultCard(id: String) {
    hub = api.setDefaultCard(id)
}
