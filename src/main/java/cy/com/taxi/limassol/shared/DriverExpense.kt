/*
 * Holds one driver expense record; currency defaults to EUR, other texts empty.
 */
package cy.com.taxi.limassol.shared

data class DriverExpense(
    val id: String,
    val amount: Double,
    val currency: String = "EUR",
    val reason: String,
    val description: String = "",
    val createdAt: String = ""
)
