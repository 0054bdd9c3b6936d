/*
 * Sends a card's nickname, brand, last four digits and expiry to the api, then stores the returned
 * hub.
 */
package cy.com.taxi.limassol.client

import cy.com.taxi.limassol.shared.PaymentCard

suspend fun ClientViewModel.saveCard(nickname: String, brand: String, last4: String, expMonth: Int, expYear: Int, isDefault: Boolean) {
    hub = api.saveCard(PaymentCard("", nickname, brand, last4, expMonth, expYear, isDefault, false))
}
