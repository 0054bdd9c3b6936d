/*
 * Registers a new account, then either stores it as pending verification or signs straight in with
 * the same email and password, syncing state and registering push only once login needs no
 * verification.
 */
package cy.com.taxi.limassol.client

import cy.com.taxi.limassol.shared.RegistrationResult

suspend fun ClientViewModel.registerAccount(name: String, email: String, phone: String, password: String, inviteCode: String) {
    val registration = api.register(name, email, phone, password, inviteCode)
    if (registration.verificationRequired) {
        pendingVerification = registration
        message = null
    } else {
        val login = api.login(email, password)
        // Cleared first so an earlier pending record never survives, leaving the login result
        // alone to decide whether a new one is needed.
        pendingVerification = null
        if (login.verificationRequired) {
            // Fall back to the user's own id and email when the login result leaves them blank
            pendingVerification = RegistrationResult(true, login.clientId.ifBlank { login.user.id }, login.email.ifBlank { login.user.email }, login.message)
        } else {
            applySync(api.sync())
            registerPush()
            message = "Account created. Welcome to Ridewell.example."
        }
    }
}
