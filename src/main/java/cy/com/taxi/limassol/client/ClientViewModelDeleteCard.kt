/*
 * Deletes a card by id and replaces hub with the server's response.
 */
package cy.com.taxi.limassol.client

internal suspend fun ClientViewModel.deleteCardRequest(id: String) {
    hub = api.deleteCard(id)
}
