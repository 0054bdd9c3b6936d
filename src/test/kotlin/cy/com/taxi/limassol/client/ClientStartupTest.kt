/*
 * Tests ClientViewModel start-up against the backend stub: loading the config, restoring a session
 * with push registration, refresh rules, signed-out polling and location reports. Tests change
 * backend.settings between steps to alter what the next start, refresh or poll receives, then wait
 * with settle or waitUntil. The polling test drives the paused main looper by hand to time each
 * poll. Every FirebaseApp is deleted after a test, so the next start-up can initialise Firebase
 * again.
 */
package cy.com.taxi.limassol.client

import android.os.Looper
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.google.firebase.FirebaseApp
import cy.com.taxi.limassol.shared.AppSettings
import cy.com.taxi.limassol.startBackend
import cy.com.taxi.limassol.stubs.PushToken
import cy.com.taxi.limassol.stubs.Pt
import cy.com.taxi.limassol.stubs.ShadowFirebaseMessaging
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Start-up and sync, through the ClientViewModel that MainActivity holds. */
@RunWith(AndroidJUnit4::class)
@Config(shadows = [ShadowFirebaseMessaging::class], instrumentedPackages = ["com.google.firebase.messaging"])
class ClientStartupTest {
    private val backend = startBackend()
    /**
     * A getter, so each read finds account 101 in the backend's current list.
     */
    private val client get() = backend.clients.accounts.first { it.id == "101" }

    /**
     * Without this, a later test's start-up would find the previous default FirebaseApp still
     * registered.
     */
    @After fun dropFirebase() = FirebaseApp.getApps(ApplicationProvider.getApplicationContext()).forEach { it.delete() }

    private fun signedIn() = startedClient().also { it.login("client@taxi.test", "Client123!").settle() }

    @Test
    fun bootstrapLoadsConfigAndWithASessionSyncsAndRegistersPush() {
        // Firebase options served as settings; the projectId check further down shows that
        // start-up builds the FirebaseApp from them.
        backend.settings += mapOf("client_app_name" to "Stand-in Taxi", "firebase_project_id" to "taxi-stand-in",
            "firebase_api_key" to "AIzaSyStandInKey000000000000000000000", "firebase_sender_id" to "123456789012",
            "firebase_client_app_id" to "1:123456789012:android:0123456789abcdef")
        // With no session yet, the name comes from the config, but there is no user, sync is
        // offline and no error is set.
        val first = startedClient()
        assertEquals("Stand-in Taxi", first.settings.clientAppName)
        assertNull(first.user)
        assertFalse(first.syncOnline)
        assertNull(first.error)
        // Vehicles arrive separately from the settings, so the test waits for them before signing
        // in.
        waitUntil { first.bookingConfig.vehicles.isNotEmpty() }
        first.login("client@taxi.test", "Client123!").settle()
        // Emptied so the token check can only pass if the next start registers the push token
        // again.
        client.deviceTokens.clear()
        // A second view model finds the saved session: it restores the user, goes online,
        // initialises Firebase and sends PushToken.token.
        val next = startedClient()
        assertEquals("client@taxi.test", next.user?.email)
        assertTrue(next.syncOnline)
        assertEquals("taxi-stand-in", FirebaseApp.getInstance().options.projectId)
        assertEquals(setOf(PushToken.token), client.deviceTokens)
    }

    @Test
    fun failedConfigShowsTheNetworkError() {
        // With the backend stopped the config request fails: an error is set, the settings stay at
        // AppSettings() defaults, and sync stays offline.
        backend.stop()
        val vm = startedClient()
        assertNotNull(vm.error)
        assertEquals(AppSettings(), vm.settings)
        assertFalse(vm.syncOnline)
    }

    @Test
    fun refreshShowsLiveDriversOnlyWhileTheSettingsDoAndGatesAnUnverifiedEmail() {
        val vm = signedIn()
        vm.refresh().settle()
        // Driver 201 is the only live driver in the seeded backend.
        assertEquals(listOf("201"), vm.drivers.map { it.id })
        backend.settings["app_map_show_live_drivers"] = false
        vm.refresh().settle()
        assertTrue(vm.drivers.isEmpty())
        // Once the account is unverified, a refresh drops the user and sync, and keeps the email
        // for the verification step.
        client.verified = false
        vm.refresh().settle()
        assertNull(vm.user)
        assertFalse(vm.syncOnline)
        assertEquals("client@taxi.test", vm.pendingVerification?.email)
    }

    @Test
    fun signedOutPollingReloadsTheConfigAtTheClampedInterval() {
        // 2 s is under the lowest interval, so the first wait is clamped up to 5 s.
        backend.settings["app_live_sync_seconds"] = 2
        // A ClientViewModel of its own in MainActivity's store, so that no other polling loop feeds it.
        val vm = ViewModelProvider(openClient().first)["polling", ClientViewModel::class.java].also { vm -> waitUntil { !vm.loading } }
        backend.settings["client_app_name"] = "Round 1"
        // startPolling returns the loop's job, which is cancelled at the end so the loop does not
        // outlive the test.
        val polling = vm.startPolling()
        waitUntil { vm.settings.clientAppName == "Round 1" }
        // 2 s waits 5 s; round 2 then reads 120 s, which waits 60 s.
        val looper = shadowOf(Looper.getMainLooper())
        // Each round writes 120 s, but the wait being timed was read by the previous poll: round 2
        // still waits 5 s, and round 3 waits 120 clamped to 60.
        for ((name, seconds) in listOf("Round 2" to 5L, "Round 3" to 60L)) {
            backend.settings += mapOf("client_app_name" to name, "app_live_sync_seconds" to 120)
            // Runs to 100 ms short of the interval, sleeps so that background IO could answer, and
            // idles again. The name must still be the old one, because no poll has fired.
            looper.idleFor(Duration.ofMillis(seconds * 1000 - 100))
            Thread.sleep(200)
            looper.idle()
            assertNotEquals(name, vm.settings.clientAppName)
            // The last 100 ms reaches the interval, so the poll fires and the new name arrives.
            looper.idleFor(Duration.ofMillis(100))
            waitUntil { vm.settings.clientAppName == name }
        }
        polling.cancel()
    }

    @Test
    fun activeLocationIsReportedOnlyWhileTheSettingsAllowIt() {
        val vm = signedIn()
        // Tracking is allowed by default, so this point is stored on the account.
        vm.reportActiveLocation(34.6841, 33.0379, 8f).settle()
        assertEquals(Pt(34.6841, 33.0379), client.location)
        backend.settings["client_location_tracking_enabled"] = false
        // The refresh picks up the disabled setting, so the next report is not sent and the first
        // point stays.
        vm.refresh().settle()
        vm.reportActiveLocation(34.7, 33.05, 8f).settle()
        assertEquals(Pt(34.6841, 33.0379), client.location)
    }
}
