/*
 * Groups saved addresses, payment cards, wallet and invite data; every field has a default, so it
 * can be built with no arguments.
 */
package cy.com.taxi.limassol.shared

data class ClientHub(
    val addresses: List<SavedAddress> = emptyList(),
    val cards: List<PaymentCard> = emptyList(),
    val wallet: WalletSummary = WalletSummary(),
    val invite: InviteInfo = InviteInfo()
)
