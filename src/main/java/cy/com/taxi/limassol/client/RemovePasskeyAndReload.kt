/*
 * Removes one passkey, then refetches the list so local passkeys match the server.
 */
package cy.com.taxi.limassol.client

suspend fun ClientViewModel.removePasskeyAndReload(id: String) {
    api.removePasskey(id)
    passkeys = api.passkeys()
}
