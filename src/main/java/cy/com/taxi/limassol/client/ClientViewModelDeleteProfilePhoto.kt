/*
 * Removes the profile image on the server, reloads client state, then sets a confirmation message.
 */
package cy.com.taxi.limassol.client

internal suspend fun ClientViewModel.deleteProfilePhotoRequest() {
    api.deleteProfileImage()
    refresh()
    message = "Profile picture removed."
}
