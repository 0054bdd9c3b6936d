/*
 * Immutable wallet transaction record; reference, createdAt and balanceAfter take defaults when
 * omitted.
 */
package cy.com.taxi.limassol.shared

/**
 * Being a data class, equality and copy cover all seven fields.
 */
data class WalletTransaction(
    val id: String,
    val amount: Double,
    val type: String,
    val description: String,
    val reference: String = "",
    val createdAt: String = "",
    val balanceAfter: Double = 0.0
)
