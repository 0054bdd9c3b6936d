/*
 * One stored card's display fields, compared by value over all eight.
 */
package cy.com.taxi.limassol.shared

data class PaymentCard(
    val id: String,
    val nickname: String,
    val brand: String,
    val last4: String,
    val expMonth: Int,
    val expYear: Int,
    val isDefault: Boolean,
    val hasToken: Boolean
)
