/*
 * Exercises the signed-out paths on MainActivity's screen: sign-up with an emailed code, password
 * reset, and passkey sign-in. Each step types or taps by label through ScreenDriver, settles the
 * looper, and then checks the texts shown. Codes come from the backend's mail log through
 * lastCode, and the passkey test first creates a passkey through a provider installed on the
 * activity.
 */
package cy.com.taxi.limassol.client

import cy.com.taxi.limassol.startBackend
import cy.com.taxi.limassol.stubs.DevicePasskeyProvider
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** From the signed-out screen: create an account, reset a forgotten password, sign in with a passkey. */
@RunWith(RobolectricTestRunner::class)
class SignInScreenTest {
    private val backend = startBackend()

    @After fun stop() = backend.stop()

    @Test
    fun createAnAccountThenEnterTheMailedCodeAfterAWrongOneAndANewCode() {
        val screen = ScreenDriver().apply { settle() }
        // This tap opens the form; the same label later submits it.
        screen.click("Create account")
        screen.settle()
        screen.type("Name", "Ann")
        screen.type("Email", "ann@taxi.test")
        screen.type("Phone", "+35799000150")
        screen.type("Password", "Secret123!")
        screen.click("Create account")
        screen.settle()
        assertTrue("Enter the 6-digit code sent to ann@taxi.test." in screen.texts())
        // Five digits, one short of six, gives the not-correct message rather than signing in.
        screen.type("Code", "12345")
        screen.click("Verify")
        screen.settle()
        assertTrue("That code is not correct. Check the 6-digit code we emailed you." in screen.texts())
        screen.click("Send a new code")
        screen.settle()
        assertTrue("We sent a new 6-digit code to ann@taxi.test." in screen.texts())
        // Two mails: the sign-up code and the code sent again.
        assertEquals(2, backend.mails.count { it.startsWith("To: ann@taxi.test") })
        // lastCode gives the newest code, the one from the resend.
        screen.type("Code", backend.lastCode("ann@taxi.test")!!)
        screen.click("Verify")
        // Waits for the user and for loading to end, so the welcome notice is on screen.
        screen.settle { screen.vm.user != null && !screen.vm.loading }
        assertEquals("ann@taxi.test", screen.vm.user?.email)
        assertTrue("Email verified. Welcome to Taxi.com.cy." in screen.texts())
    }

    @Test
    fun resetAForgottenPasswordThenSignInWithTheNewOne() {
        val screen = ScreenDriver().apply { settle() }
        screen.click("Forgot password?")
        screen.settle()
        screen.type("Email", "client@taxi.test")
        screen.click("Send code")
        screen.settle()
        assertTrue("We sent a 6-digit code to client@taxi.test." in screen.texts())
        screen.type("Code", backend.lastCode("client@taxi.test")!!)
        screen.type("New password", "Harbour2024")
        screen.click("Reset password")
        screen.settle()
        // A reset ends back on the sign-in form, with a notice above it.
        assertTrue(screen.texts().containsAll(listOf("Password reset. Sign in with your new password.", "Sign in")))
        // Signing in with the new password lands on account 101.
        screen.signIn(password = "Harbour2024")
        assertEquals("101", screen.vm.user?.id)
    }

    @Test
    fun signInFromThePasskeyButton() {
        val screen = ScreenDriver().apply { settle() }
        // Installed before createPasskey and the passkey button need a provider on the device.
        DevicePasskeyProvider.install(screen.activity)
        // Set-up: a passkey of the stand-in's client made on the device, then signed out.
        screen.signIn()
        screen.vm.createPasskey(screen.activity)
        screen.settle()
        // Signs out, leaving the passkey behind for the sign-in button to use.
        screen.vm.logout()
        screen.settle { screen.vm.user == null }
        screen.click("Sign in with a passkey")
        screen.settle { screen.vm.user != null }
        // The passkey made above leads back to the same account, and the signed-in sections show.
        assertEquals("101", screen.vm.user?.id)
        assertTrue("Rides" in screen.texts())
    }
}
