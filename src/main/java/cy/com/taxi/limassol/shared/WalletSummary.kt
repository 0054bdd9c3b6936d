/*
 * Wallet balance with its transactions and top-up requests, defaulting to an empty EUR wallet.
 */
package cy.com.taxi.limassol.shared

data class WalletSummary(
    val currency: String = "EUR",
    val balance: Double = 0.0,
    val transactions: List<WalletTransaction> = emptyList(),
    val topupRequests: List<WalletTopupRequest> = emptyList()
)
