/*
 * One wallet top-up request, with its creation time kept as text.
 */
package cy.com.taxi.limassol.shared

data class WalletTopupRequest(
    val id: String,
    val amount: Double,
    val method: String,
    val status: String,
    val createdAt: String
)
