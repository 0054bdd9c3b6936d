/*
 * Carries the logged-in user plus a flag for required verification, with optional ID, email and
 * message.
 */
package cy.com.taxi.limassol.shared

data class ClientLoginResult(
    val user: ClientUser,
    val verificationRequired: Boolean = false,
    val clientId: String = "",
    val email: String = "",
    val message: String = ""
)
