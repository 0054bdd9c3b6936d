/*
 * Posts a chat message for a ref, then refreshes state.
 */
package cy.com.taxi.limassol.client

suspend fun ClientViewModel.sendChatAndRefresh(ref: String, msg: String) {
    api.sendChat(ref, msg)
    refresh()
}
