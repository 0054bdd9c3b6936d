/*
 * Confirms registration with the given code, then syncs state and registers for push.
 */
package cy.com.taxi.limassol.client

import cy.com.taxi.limassol.shared.ApiException

internal suspend fun ClientViewModel.verifyRegistrationAndRegisterPush(code: String) {
    val result = pendingVerification ?: throw ApiException("Start registration first.")
    api.verifyRegistration(result.clientId, code)
    // If verifyRegistration throws, the pending verification stays set for a retry.
    pendingVerification = null
    applySync(api.sync())
    registerPush()
    message = "Email verified. Welcome to Taxi.com.cy."
}
