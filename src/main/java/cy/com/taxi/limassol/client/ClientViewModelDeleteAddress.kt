/*
 * Deletes an address by id and replaces hub with the server's response.
 */
package cy.com.taxi.limassol.client

internal suspend fun ClientViewModel.deleteAddressRequest(id: String) {
    hub = api.deleteAddress(id)
}
