/*
 * Resends verification for the signed-in user, throwing ApiException when nobody is signed in; a
 * blank reply falls back to naming their email.
 */
package cy.com.taxi.limassol.client

import cy.com.taxi.limassol.shared.ApiException

suspend fun ClientViewModel.resendCurrentVerificationMessage() {
    val current = user ?: throw ApiException("Sign in first.")
    val result = api.resendVerification(current.id)
    message = result.message.ifBlank { "Verification email sent to ${current.email}." }
}
