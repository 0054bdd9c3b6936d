package cy.com.taxi.limassol.client

import android.content.Context
import android.content.pm.Signature
import android.content.pm.SigningInfo
import cy.com.taxi.limassol.shared.PasswordResetRequest
import cy.com.taxi.limassol.shared.RegistrationResult
import cy.com.taxi.limassol.shared.androidSigningCertificateSha256
import cy.com.taxi.limassol.startBackend
import cy.com.taxi.limassol.stubs.Booking
import cy.com.taxi.limassol.stubs.CLASSES
import cy.com.taxi.limassol.stubs.Client
import cy.com.taxi.limassol.stubs.DevicePasskeyProvider
import cy.com.taxi.limassol.stubs.PLACES
import cy.com.taxi.limassol.stubs.Quote
import cy.com.taxi.limassol.stubs.VEHICLE_TYPES
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSigningInfo

/** Sign in, registration, passwords, passkeys and logout through the view model MainActivity creates. */
@RunWith(RobolectricTestRunner::class)
class ClientAccountTest {
    private val backend = startBackend()
    private val eleni get() = backend.clients.accounts.first()

    private fun start() = openClient().also { (_, vm) -> waitUntil { !vm.loading } }
    private fun ClientViewModel.signIn(email: String = "client@taxi.test", password: String = "Client123!") = login(email, password).settle()
    private fun cookie(c: Context) = c.getSharedPreferences("taxi_http_ltc_client_app_session", 0).getString("cookie", null)

    @Test
    fun signInSyncsTheAccount() {
        backend.notify(eleni, "Hello", "Welcome aboard")
        backend.bookings += Booking("TX100", eleni, Quote("q", PLACES[0].at, PLACES[1].at, 3.0, 4, CLASSES[0], VEHICLE_TYPES[0]), "A", "B")
        val (_, vm) = start()
        vm.signIn()
        assertEquals("101", vm.user?.id)
        assertEquals(listOf("TX100"), vm.bookings.map { it.reference })
        assertEquals(listOf("Hello"), vm.notices.map { it.title })
        assertEquals(25.0, vm.hub.wallet.balance, 0.0)
        assertEquals("support-client-101", vm.support.id)
    }

    @Test
    fun wrongPasswordUnverifiedAccountTheSyncGateAndCancel() {
        val (activity, vm) = start()
        vm.signIn(password = "wrong")
        assertEquals("Incorrect email or password.", vm.error)
        backend.clients.accounts += Client("150", "Ann", "ann@taxi.test", "+35799000150", "Secret123!").apply { verified = false }
        vm.signIn("ann@taxi.test", "Secret123!")
        assertNull(vm.user)
        val text = "Verify your email: enter the 6-digit code we sent to ann@taxi.test."
        assertEquals(RegistrationResult(true, "150", "ann@taxi.test", text), vm.pendingVerification)
        // A signed-in account the server now holds unverified: its refused sync hands over to the code step.
        vm.signIn()
        eleni.verified = false
        vm.refresh().settle()
        assertNull(vm.user)
        assertEquals("101", vm.pendingVerification?.clientId)
        assertEquals("Please verify your email with the 6-digit code we sent to client@taxi.test before using the app.", vm.pendingVerification?.message)
        assertNull(vm.error)
        vm.cancelVerification().settle()
        assertNull(vm.pendingVerification)
        assertNull(cookie(activity))
    }

    @Test
    fun resendToAVerifiedAccountAndRegistrationWithoutCode() {
        val (_, vm) = start()
        vm.signIn()
        vm.resendCurrentVerification().settle()
        assertEquals("client@taxi.test is already verified.", vm.message)
        backend.settings["client_email_verification_required"] = false
        vm.register("Bob", "bob@taxi.test", "+35799000151", "Secret123!").settle()
        assertEquals("bob@taxi.test", vm.user?.email)
        assertNull(vm.pendingVerification)
        assertEquals("Account created. Welcome to Ridewell.example.", vm.message)
    }

    @Test
    fun passwordChecksAndServerErrors() {
        backend.settings["app_error_messages"] = JSONObject().put("error_password_min8", "Eight or more, please.")
            .put("error_passwords_differ", "Type the same password twice.")
        val (_, vm) = start()
        vm.signIn()
        var done = false
        fun change(current: String, new: String, confirm: String): String? {
            vm.changePassword(current, new, confirm) { done = true }.settle()
            return vm.error
        }
        assertEquals("Eight or more, please.", change("Client123!", "short", "short"))
        assertEquals("Type the same password twice.", change("Client123!", "Harbour2024", "Harbour2025"))
        assertEquals("The new password must differ from the current password.", change("Client123!", "Client123!", "Client123!"))
        assertEquals("The current password is incorrect.", change("Wrong1234", "Harbour2024", "Harbour2024"))
        assertFalse(done)
        var reset: PasswordResetRequest? = null
        vm.requestPasswordReset("nobody@taxi.test") { reset = it }.settle()
        assertEquals("No account matches that email or phone.", vm.error)
        assertNull(reset)
    }

    @Test
    fun passkeyCancelledMissingAndRemoved() {
        val (activity, vm) = start()
        DevicePasskeyProvider.install(activity)
        vm.passkeyLogin(activity).settle()
        assertEquals("No Cabs.example passkey is available on this device.", vm.error)
        DevicePasskeyProvider.cancelNext = true
        vm.passkeyLogin(activity).settle()
        assertEquals("Passkey sign in with was cancelled.", vm.error)
        vm.signIn()
        DevicePasskeyProvider.cancelNext = true
        vm.createPasskey(activity).settle()
        assertEquals("Passkey create was cancelled.", vm.error)
        // A passkey the device keeps but the account removed is refused by the server.
        vm.createPasskey(activity).settle()
        vm.removePasskey(vm.passkeys.single().id).settle()
        vm.logout().settle()
        vm.passkeyLogin(activity).settle()
        assertEquals("This passkey is not registered. Sign in with your password and create a passkey first.", vm.error)
    }

    @Test
    fun signingCertificateSha256IsEmptyWhereThePlatformGivesNone() {
        val (activity, _) = start()
        assertEquals("", androidSigningCertificateSha256(activity))
        val info = SigningInfo().also { Shadow.extract<ShadowSigningInfo>(it).setSignatures(arrayOf(Signature(byteArrayOf(1, 2)))) }
        shadowOf(activity.packageManager).getInternalMutablePackageInfo(activity.packageName).signingInfo = info
        // SHA-256 of the bytes 01 02.
        assertEquals("A1:28:71:FE:E2:10:FB:86:19:29:1E:AE:A1:94:58:1C:BD:25:31:E4:B2:37:59:D2:25:F6:80:69:23:F6:32:22",
            androidSigningCertificateSha256(activity))
    }

    @Test
    fun aFailedLogoutKeepsTheStateButDropsTheCookie() {
        val (activity, vm) = start()
        vm.signIn()
        backend.stop()
        vm.logout().settle()
        assertNotNull(vm.error)
        assertEquals("101", vm.user?.id)
        assertNull(cookie(activity))
    }
}
