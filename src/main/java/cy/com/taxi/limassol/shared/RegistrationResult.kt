/*
 * Holds the verification flag, client id, email and message as values.
 */
package cy.com.taxi.limassol.shared

data class RegistrationResult(
    val verificationRequired: Boolean,
    val clientId: String,
    val email: String,
    val message: String
)
