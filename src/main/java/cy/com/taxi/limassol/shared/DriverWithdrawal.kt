/*
 * Withdrawal record that needs an id and amount, and otherwise defaults to pending in EUR.
 */
package cy.com.taxi.limassol.shared

data class DriverWithdrawal(
    val id: String,
    val amount: Double,
    val currency: String = "EUR",
    val status: String = "pending",
    val note: String = "",
    val createdAt: String = "",
    val updatedAt: String = "",
)
