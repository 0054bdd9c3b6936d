/*
 * Saves the notification setting through the API, then calls refresh.
 */
package cy.com.taxi.limassol.client

internal suspend fun ClientViewModel.setNotificationsAndRefresh(enabled: Boolean) {
    api.setNotifications(enabled)
    refresh()
}
