/*
 * Signs the client out and resets the stored account state to empty defaults.
 */
package cy.com.taxi.limassol.client

import cy.com.taxi.limassol.shared.ClientHub
import cy.com.taxi.limassol.shared.SupportThread

internal suspend fun ClientViewModel.logoutRequest() {
    // Local state is reset only if this server call returns without throwing.
    api.logout()
    user = null
    pendingVerification = null
    bookings = emptyList()
    notices = emptyList()
    hub = ClientHub()
    support = SupportThread()
    passkeys = emptyList()
}
