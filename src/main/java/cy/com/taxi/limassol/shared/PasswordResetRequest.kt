/*
 * Holds a request id and a message; equality compares both.
 */
package cy.com.taxi.limassol.shared

data class PasswordResetRequest(
    val requestId: String,
    val message: String
)
