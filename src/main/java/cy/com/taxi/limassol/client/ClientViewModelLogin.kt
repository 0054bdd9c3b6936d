/*
 * Signs in by email and password, then either stores a pending verification or syncs account state
 * and registers for push.
 */
package cy.com.taxi.limassol.client

import cy.com.taxi.limassol.shared.RegistrationResult

internal suspend fun ClientViewModel.loginRequest(email: String, password: String) {
    val result = api.login(email, password)
    if (result.verificationRequired) {
        user = null
        // Blank fields in the reply fall back to the nested user's id and email, or to a default
        // prompt.
        pendingVerification = RegistrationResult(
            verificationRequired = true,
            clientId = result.clientId.ifBlank { result.user.id },
            email = result.email.ifBlank { result.user.email },
            message = result.message.ifBlank { "Enter the 6-digit code sent to your email." }
        )
        message = null
        return
    }
    pendingVerification = null
    applySync(api.sync())
    registerPush()
}
