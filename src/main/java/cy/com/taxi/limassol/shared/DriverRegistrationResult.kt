/*
 * Holds a registration outcome: active and pending flags plus a message.
 */
package cy.com.taxi.limassol.shared

data class DriverRegistrationResult(
    val active: Boolean,
    val pending: Boolean,
    val message: String
)
