/*
 * Pairs a request id with its JSON text, both held as plain strings.
 */
package cy.com.taxi.limassol.shared

data class CredentialRequest(
    val requestId: String,
    val requestJson: String
)
