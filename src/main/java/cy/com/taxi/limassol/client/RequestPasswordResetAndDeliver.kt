/*
 * Starts a password reset for the identifier and hands the API result to onReady unchanged.
 */
package cy.com.taxi.limassol.client

import cy.com.taxi.limassol.shared.PasswordResetRequest

suspend fun ClientViewModel.requestPasswordResetAndDeliver(identifier: String, onReady: (PasswordResetRequest) -> Unit) {
    val result = api.forgotPasswordStart(identifier)
    onReady(result)
}
