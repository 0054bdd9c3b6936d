/*
 * Calls DriverApi and ClientApi directly against the backend stub, covering the driver's session,
 * passkeys, reset and registration, presence and offers, the trip lifecycle as the client's sync
 * shows it, and account features. Helpers sign in the seeded driver and client, and book rides
 * from Limassol Marina. refusal turns an ApiException into its message so refusals compare as
 * strings, and webAuthn builds a passkey answer that echoes the request's challenge. Each test
 * runs in runBlocking and reads backend state (mails, settings, device tokens) directly.
 */
package cy.com.taxi.limassol.shared

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import cy.com.taxi.limassol.client.BuildConfig
import cy.com.taxi.limassol.startBackend
import java.util.Base64
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DriverApiTest {
    private val backend = startBackend()
    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * A new DriverApi on each call, all built on the same context; the logout test shows they
     * share one session.
     */
    private fun api() = DriverApi(context, BuildConfig.API_URL)
    private suspend fun driver() = api().also { it.login("driver@taxi.test", "Driver123!") }
    private suspend fun client() = ClientApi(context, BuildConfig.API_URL).also { it.login("client@taxi.test", "Client123!") }

    /**
     * Null when the call succeeds, the ApiException message when it is refused; any other
     * exception propagates.
     */
    private suspend fun refusal(call: suspend () -> Unit): String? = try { call(); null } catch (e: ApiException) { e.message }

    /** What the device's passkey provider answers: credential [id], with clientDataJSON carrying the request's challenge. */
    private fun webAuthn(request: CredentialRequest, id: String): String {
        // Copies the challenge out of the request's JSON, so the answer refers to this request.
        val data = JSONObject().put("challenge", JSONObject(request.requestJson).getString("challenge")).toString()
        // clientDataJSON is base64url without padding.
        val clientData = Base64.getUrlEncoder().withoutPadding().encodeToString(data.toByteArray())
        return JSONObject().put("id", id).put("response", JSONObject().put("clientDataJSON", clientData)).toString()
    }

    /**
     * Place ids are built from the destination: "My Mall Limassol" becomes cy-my-mall-limassol.
     */
    private suspend fun ClientApi.book(to: String) = createBooking(mapOf(
        "pickup" to "Limassol Marina", "pickup_place_id" to "cy-limassol-marina", "destination" to to,
        "destination_place_id" to "cy-" + to.lowercase().replace(' ', '-'), "service_tier" to "economy", "payment_method" to "cash"))

    /**
     * Finds a booking by reference in the client's sync; first throws if it is absent.
     */
    private suspend fun ClientApi.trip(reference: String) = sync().bookings.first { it.reference == reference }

    @Test
    fun d1SessionPasswordsAndPasskeys() = runBlocking {
        val api = driver()
        assertEquals("201", api.sync().driver.id)
        val options = api.passkeyRegisterOptions()
        api.passkeyRegisterFinish(options.requestId, webAuthn(options, "cred-1"), "Phone")
        assertEquals(listOf("cred-1" to "Phone"), api.passkeys().map { it.id to it.label })
        api.changePassword("Driver123!", "Changed123!", "Changed123!")
        api.logout()
        assertEquals("Please sign in.", refusal { api.sync() })
        // After the change, the old password is refused.
        assertEquals("Incorrect email or password.", refusal { api.login("driver@taxi.test", "Driver123!") })

        val login = api.passkeyLoginOptions()
        // The passkey login signs in again and sets lastUsedAt on the credential.
        api.passkeyLoginFinish(login.requestId, webAuthn(login, "cred-1"))
        assertTrue(api.passkeys().single().lastUsedAt.isNotEmpty())
        api.removePasskey("cred-1")
        assertEquals(emptyList<PasskeyInfo>(), api.passkeys())
        api.logout()

        val reset = api.forgotPasswordStart("driver@taxi.test")
        api.forgotPasswordFinish(reset.requestId, backend.lastCode("driver@taxi.test")!!, "Reset1234!")
        api.login("driver@taxi.test", "Reset1234!")
        assertEquals("driver@taxi.test", api.sync().driver.email)

        val joined = api.register("Maria Ioannou", "maria@taxi.test", "+35799555666", "Maria123!", "Skoda Octavia", "lmn 456")
        // Approval is immediate by default here: the new driver is active and not pending.
        assertEquals(true to false, joined.active to joined.pending)
        api.login("maria@taxi.test", "Maria123!")
        // The plate is stored uppercased: "lmn 456" becomes LMN 456.
        assertEquals("LMN 456", api.sync().driver.plate)
    }

    @Test
    fun d1PendingRegistrationCannotSignInAndLogoutDropsTheCookieWhenTheServerFails() = runBlocking {
        // Manual approval leaves a new driver pending, and sign-in is refused with its own
        // message.
        backend.driverApproval = "manual"
        val joined = api().register("Andreas Georgiou", "andreas@taxi.test", "+35799777888", "Andreas1!", "Toyota Prius", "ABC 789")
        assertEquals(false to true, joined.active to joined.pending)
        assertEquals("Your driver account is waiting for approval.", refusal { api().login("andreas@taxi.test", "Andreas1!") })

        val api = driver()
        // Same session store, unreachable server: the call fails, the local session is gone anyway.
        assertTrue(runCatching { DriverApi(context, "http://127.0.0.1:1").logout() }.isFailure)
        assertEquals("Please sign in.", refusal { api.sync() })
    }

    @Test
    fun d2SyncAndPresence() = runBlocking {
        val api = driver()
        api.availability(false)
        api.setNotifications(false)
        api.selectVehicle("301", "comfort", "sedan4")
        api.registerDeviceToken("push-token-1")
        // Each change made above shows in this one sync: offline, notifications off, vehicle 301
        // as comfort.
        var sync = api.sync()
        assertEquals(listOf(false, false), listOf(sync.driver.online, sync.driver.notificationsEnabled))
        assertEquals("301" to "comfort", sync.driver.activeVehicleId to sync.driver.activeVehicleClass)
        assertEquals(listOf("301"), sync.driver.vehicles.map { it.id })
        assertEquals("Taxi.com.cy Driver", sync.settings.driverAppName)
        // The device token is kept on the backend's first driver account.
        assertEquals(setOf("push-token-1"), backend.drivers.accounts[0].deviceTokens)

        api.availability(true)
        api.location(34.7057, 33.0157, 5f, 90f, 12f)
        // Once online, the reported point appears to the client as a live driver.
        assertEquals(listOf(34.7057 to 33.0157), client().liveDrivers().map { it.point.latitude to it.point.longitude })
        val reference = client().book("My Mall Limassol")
        sync = api.sync()
        assertTrue(sync.driver.online)
        // A booking made while the driver is online shows up as an offer, with a new ride request
        // notification.
        assertEquals(listOf(reference to "offered"), sync.bookings.map { it.reference to it.offerStatus })
        assertEquals(listOf("New ride request"), sync.notifications.map { it.title })
    }

    @Test
    fun d3TripsShowInTheClientsSync() = runBlocking {
        val api = driver()
        val client = client()
        val declined = client.book("My Mall Limassol")
        val released = client.book("Limassol Castle")
        val trip = client.book("Parklane Resort")

        api.decline(declined)
        // Declining removes the booking from the driver's sync.
        assertFalse(api.sync().bookings.any { it.reference == declined })
        api.accept(released)
        assertEquals("Nikos Papadopoulos" to "accepted", client.trip(released).let { it.driverName to it.status })
        api.unassign(released, "Flat tyre")
        // Releasing a trip returns it to pending with no driver name.
        assertEquals("" to "pending", client.trip(released).let { it.driverName to it.status })

        api.accept(trip)
        assertEquals("KXA 123" to "accepted", client.trip(trip).let { it.driverPlate to it.status })
        assertTrue(api.sync().bookings.first { it.reference == trip }.acceptedByMe)
        api.sendChat(trip, "I am outside.")
        assertEquals(listOf("driver" to "I am outside."), client.trip(trip).chat.map { it.senderType to it.message })
        api.startBooking(trip)
        // Starting sets in_progress, with the driver heading to the pickup.
        assertEquals("in_progress" to "heading_pickup", client.trip(trip).let { it.status to it.driverProgress })
        api.progress(trip, "passenger_on_board")
        assertEquals("passenger_on_board", client.trip(trip).driverProgress)
        api.finish(trip, "completed")
        // Completing marks the trip final for the client.
        assertEquals("completed" to true, client.trip(trip).let { it.status to it.final })
        api.rateClient(trip, 5, "Polite passenger")
        assertEquals(5 to "Polite passenger", client.trip(trip).driverClientRating!!.let { it.stars to it.comment })
        // Only the completed trip counts; the declined and released ones do not.
        assertEquals(1, api.sync().driver.totalTrips)
    }

    @Test
    fun d3TripStepsFollowTheTripsState() = runBlocking {
        val api = driver()
        val client = client()
        val trip = client.book("Limassol Castle")
        api.accept(trip)
        // Finishing before the trip starts is refused, and so is rating before it is completed.
        assertEquals("Start the trip before completing it.", refusal { api.finish(trip, "completed") })
        assertEquals("You can rate the passenger once the trip is completed.", refusal { api.rateClient(trip, 4, "") })
        api.progress(trip, "passenger_on_board")
        // With the passenger on board, the trip can no longer be released.
        assertEquals("This trip can no longer be released.", refusal { api.unassign(trip, "Late") })
        api.finish(trip, "no_show", "Nobody came")
        assertEquals("no_show", client.trip(trip).status)
        // The client's newest notification joins the reference and the no-show reason with a colon
        // and a closing full stop.
        assertEquals("${trip}: Nobody came.", client.sync().notifications.first().body)
        assertEquals("This trip has ended; the chat is closed.", refusal { api.sendChat(trip, "Hello?") })
    }

    @Test
    fun d4AccountProfileSupportExpensesAndWithdrawals() = runBlocking {
        val api = driver()
        api.updateProfile("Nikos P.", "nikos@taxi.test", "+35799000111")
        // The data URL is stored under uploads/profile/driver-201-, and the path is returned.
        val image = api.saveProfileImage("data:image/png;base64," + Base64.getEncoder().encodeToString(byteArrayOf(1, 2, 3)))
        assertTrue(image.startsWith("uploads/profile/driver-201-"))
        assertEquals(listOf("Nikos P.", "nikos@taxi.test", image), api.sync().driver.let { listOf(it.name, it.email, it.profileImage) })
        api.deleteProfileImage()
        assertEquals("", api.sync().driver.profileImage)

        // The reply carries the whole support thread, including the attachment's name.
        val sent = api.supportSend("My app crashed", "data:text/plain;base64,aGk=", "log.txt")
        assertEquals(listOf("My app crashed" to "log.txt"), sent.messages.map { it.message to it.attachmentName })
        assertEquals(sent.messages, api.supportSync().messages)

        // Each add returns the full list, newest first, so the first add returns exactly one
        // expense.
        val fuel = api.addExpense(40.0, "Fuel", "Full tank").single()
        val both = api.addExpense(12.5, "Car wash", "")
        assertEquals(listOf("Car wash", "Fuel"), both.map { it.reason })
        // Deleting returns what remains: only the car wash.
        assertEquals(listOf(12.5), api.deleteExpense(fuel.id).map { it.amount })

        backend.settings["driver_withdraw_minimum"] = 30.0
        assertEquals(30.0, api.sync().settings.driverWithdrawMinimum, 0.0)
        // 29.99 is under the 30.00 minimum and is refused; the message shows the minimum with two
        // decimals.
        assertEquals("The minimum withdrawal is €30.00.", refusal { api.requestWithdraw(29.99) })
        val withdrawals = api.requestWithdraw(30.0, "Weekly")
        assertEquals(listOf(Triple(30.0, "pending", "Weekly")), withdrawals.map { Triple(it.amount, it.status, it.note) })
        val sync = api.sync()
        // Sync shows the same pending withdrawal and only the remaining expense.
        assertEquals(withdrawals to listOf(12.5), sync.withdrawals to sync.expenses.map { it.amount })
        assertEquals("Withdrawal requested", sync.notifications.first().title)
        // The driver's sync carries the same support thread that supportSend returned.
        assertEquals(sent.messages.map { it.id }, sync.support.messages.map { it.id })
    }
}
