/*
 * Covers profile edits, the notification switch, the profile photo, password change, passkeys, the
 * dark-mode setting and sign-out in the Account section. Each test checks the view model, the
 * screen texts and the stub backend's first account. Steps that wait for a round trip to the
 * backend pass settle a condition that names the state to reach.
 */
package cy.com.taxi.limassol.client

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import cy.com.taxi.limassol.shared.ClientHub
import cy.com.taxi.limassol.startBackend
import cy.com.taxi.limassol.stubs.DevicePasskeyProvider
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Profile, password, passkeys, appearance and sign-out from the Account section of MainActivity's screen. */
@RunWith(RobolectricTestRunner::class)
class AccountScreenTest {
    private val backend = startBackend()
    /**
     * Re-read on each access, so the asserts see the account as the preceding actions left it.
     */
    private val eleni get() = backend.clients.accounts.first()

    @After fun stop() = backend.stop()

    /**
     * Settles a fresh screen, signs in and opens the named part of Account.
     */
    private fun open(part: String) = ScreenDriver().apply { settle() }.signIn().openAccount(part)

    @Test
    fun profileEditsNotificationsAndPhoto() {
        val screen = open("Profile")
        screen.type("Name", "Eleni C.")
        screen.type("Phone", "+35799000000")
        screen.click("Save profile")
        screen.settle { screen.vm.user?.name == "Eleni C." }
        assertEquals("Eleni C." to "+35799000000", eleni.name to eleni.phone)
        // The first clickable node that carries a toggleable state is tapped; the next asserts
        // expect notifications to be off both in the view model and on the backend.
        screen.nodes().first { SemanticsActions.OnClick in it.config && it.config.contains(SemanticsProperties.ToggleableState) }
            .config[SemanticsActions.OnClick].action!!()
        screen.settle { screen.vm.user?.notificationsEnabled == false }
        assertEquals(false, eleni.notificationsEnabled)
        screen.pick("Choose photo", file("photo.png", w = 300, h = 200))
        screen.settle { eleni.profileImage.isNotEmpty() && "Remove photo" in screen.texts() }
        assertEquals("Profile picture updated.", screen.vm.message)
        screen.click("Remove photo")
        screen.settle { eleni.profileImage.isEmpty() }
        assertEquals("Profile picture removed.", screen.vm.message)
    }

    @Test
    fun passwordChangeIsCheckedThenHolds() {
        val screen = open("Password")
        fun change(new: String, confirm: String) {
            screen.type("Current password", "Client123!")
            screen.type("New password", new)
            screen.type("Confirm new password", confirm)
            screen.click("Change password")
            screen.settle()
        }
        // A mismatched confirmation must be refused on the client: the error is shown and the
        // backend keeps the old password.
        change("Harbour2024", "Harbour2025")
        assertTrue("The new passwords do not match." in screen.texts())
        assertEquals("Client123!", eleni.password)
        change("Harbour2024", "Harbour2024")
        assertTrue("Password changed successfully." in screen.texts())
        assertEquals("Harbour2024", eleni.password)
    }

    @Test
    fun passkeyAddedListedAndRemoved() {
        val screen = open("Passkeys")
        // The device passkey provider is installed on this activity before Add passkey is tapped.
        DevicePasskeyProvider.install(screen.activity)
        assertTrue("No passkeys yet." in screen.texts())
        screen.type("Passkey name", "Pixel")
        screen.click("Add passkey")
        screen.settle { "Pixel" in screen.texts() }
        assertEquals(listOf("Pixel"), eleni.passkeys.map { it.label })
        screen.click("Remove")
        screen.settle { "No passkeys yet." in screen.texts() }
        assertEquals(0, eleni.passkeys.size)
    }

    @Test
    fun darkModeIsKeptForTheNextStart() {
        val screen = open("Appearance")
        screen.click("dark")
        screen.settle()
        assertEquals("dark", screen.vm.darkModeOverride)
        // A second ScreenDriver still reads dark, so the choice is expected to outlast the first
        // screen.
        assertEquals("dark", ScreenDriver().vm.darkModeOverride)
    }

    @Test
    fun signOutEndsTheSessionAndShowsTheSignInForm() {
        val screen = ScreenDriver().apply { settle(); signIn(); click("Account"); settle() }
        screen.click("Sign out")
        screen.settle { screen.vm.user == null }
        assertTrue(screen.texts().containsAll(listOf("Email", "Password", "Sign in")))
        // Signing out must clear every backend session, reset the hub to an empty ClientHub and
        // remove the stored cookie from the session preferences.
        assertEquals(0, backend.clients.sessions.size)
        assertEquals(ClientHub(), screen.vm.hub)
        assertNull(screen.activity.getSharedPreferences("taxi_http_ltc_client_app_session", 0).getString("cookie", null))
    }
}
