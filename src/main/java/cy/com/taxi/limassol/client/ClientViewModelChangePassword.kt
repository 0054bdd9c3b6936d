/*
 * Asks the api to change the password, then confirms and calls back.
 */
package cy.com.taxi.limassol.client

internal suspend fun ClientViewModel.changePasswordAndNotify(
    currentPassword: String,
    newPassword: String,
    confirmPassword: String,
    onDone: () -> Unit,
) {
    api.changePassword(
        currentPassword = currentPassword,
        newPassword = newPassword,
        confirmPassword = confirmPassword,
    )
    message = "Password changed successfully."
    // Reached only when the api call did not throw.
    onDone()
}
