/*
 * Resends verification for a registration still awaiting it, throwing ApiException when nothing is
 * pending.
 */
package cy.com.taxi.limassol.client

import cy.com.taxi.limassol.shared.ApiException

suspend fun ClientViewModel.resendPendingVerification() {
    val pending = pendingVerification ?: throw ApiException("Start registration first.")
    // The reply replaces the pending record, and its message becomes the shown message.
    pendingVerification = api.resendVerification(pending.clientId)
    message = pendingVerification?.message
}
