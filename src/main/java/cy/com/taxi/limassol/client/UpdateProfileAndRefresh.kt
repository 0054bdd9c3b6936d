/*
 * Saves name, email and phone through the API, then calls refresh.
 */
package cy.com.taxi.limassol.client

internal suspend fun ClientViewModel.updateProfileAndRefresh(name: String, email: String, phone: String) {
    api.updateProfile(name, email, phone)
    refresh()
}
