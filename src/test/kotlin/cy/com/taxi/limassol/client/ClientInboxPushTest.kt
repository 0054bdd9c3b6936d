package cy.com.taxi.limassol.client

import android.Manifest.permission.POST_NOTIFICATIONS
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.RemoteMessage
import cy.com.taxi.limassol.shared.NotificationHelper
import cy.com.taxi.limassol.startBackend
import cy.com.taxi.limassol.stubs.PushToken
import cy.com.taxi.limassol.stubs.ShadowFirebaseMessaging
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Inbox and push. */
@RunWith(RobolectricTestRunner::class)
class ClientInboxPushTest {
    private val backend = startBackend()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val client get() = backend.clients.accounts.first()
    private val manager get() = app.getSystemService(NotificationManager::class.java)!!
    private fun posted() = shadowOf(manager).allNotifications.map { it.extras.getString(Notification.EXTRA_TITLE) }

    @Before
    fun allowNotifications() = shadowOf(app).grantPermissions(POST_NOTIFICATIONS)

    @Test
    fun inboxMarksNoticesAndPostsEachNewOneOnceAcrossRestarts() {
        backend.notify(client, "✅ Trip completed", "Thanks for riding.", source = "booking")
        backend.notify(client, "Driver update", "I am outside.", source = "chat")
        val vm = signedInClient()
        assertEquals(setOf("✅ Trip completed", "💬 Driver update"), posted().toSet())
        val (chat, done) = vm.notices
        vm.markNotice(done)
        waitUntil { vm.notices.single { it.id == done.id }.read }
        assertTrue(client.notices.single { it.id == done.id }.read)
        // The server no longer knows the chat notice: marking it leaves the list unchanged.
        client.notices.removeIf { it.id == chat.id }
        val job = vm.markNotice(chat)
        waitUntil { job.isCompleted }
        assertFalse(vm.notices.single { it.id == chat.id }.read)
        // markAllNotices marks it locally first, then reloads from the server when it refuses it.
        backend.notify(client, "Driver arrived", "Your driver is outside.", source = "booking")
        vm.markAllNotices()
        assertTrue(vm.notices.all { it.read })
        waitUntil { vm.notices.size == 2 && !vm.notices.first().read }
        assertEquals("Notification not found.", vm.error)
        assertEquals(setOf("✅ Trip completed", "💬 Driver update", "📍 Driver arrived"), posted().toSet())
        // After a restart the same unread notice is not posted again.
        manager.cancelAll()
        val again = openClient().second
        waitUntil { !again.loading && again.notices.size == 2 }
        assertEquals(emptyList<String>(), posted())
    }

    @Test
    fun notificationTitlesKeepTheirIconElseTakeOneForTheirKind() {
        fun shown(title: String, kind: String): String? {
            NotificationHelper.show(app, title, "body", kind, 7)
            return posted().single()
        }
        assertEquals("💳 Paid", shown("💳 Paid", "chat"))
        assertEquals("⚠️ Ride cancelled", shown("Ride cancelled", "ride_cancelled"))
        assertEquals("✅ Driver found", shown("Driver found", "assigned"))
        assertEquals("⭐ New rating", shown("New rating", ""))
        assertEquals("🔔 Receipt ready", shown("Receipt ready", "wallet"))
        manager.cancelAll()
        shadowOf(app).denyPermissions(POST_NOTIFICATIONS)
        NotificationHelper.show(app, "Trip", "body")
        assertEquals(emptyList<String>(), posted())
    }

    @Test
    @Config(shadows = [ShadowFirebaseMessaging::class])
    fun pushRegistersTheTokenOnlyOnceAllFourFirebaseIdsAreSet() {
        FirebaseApp.getApps(app).forEach { it.delete() }
        backend.settings["firebase_client_app_id"] = "1:1234567890:android:0123456789abcdef"
        backend.settings["firebase_api_key"] = "AIzaSyStandInKeyForTheTaxiTests01234567"
        backend.settings["firebase_project_id"] = "taxi-test"
        signedInClient()
        assertTrue(FirebaseApp.getApps(app).isEmpty())
        assertTrue(client.deviceTokens.isEmpty())
        backend.settings["firebase_sender_id"] = "1234567890"
        openClient()
        waitUntil { client.deviceTokens.isNotEmpty() }
        assertEquals(setOf(PushToken.token), client.deviceTokens)
        assertEquals("1234567890", FirebaseApp.getInstance().options.gcmSenderId)
        FirebaseApp.getInstance().delete()
    }

    @Test
    fun messagingServiceKeepsTheTokenAndPostsEachMessage() {
        val service = Robolectric.buildService(ClientMessagingService::class.java).create().get()
        service.onNewToken("fresh-token")
        assertEquals("fresh-token", app.getSharedPreferences("fcm", 0).getString("token", null))
        fun received(vararg data: Pair<String, String>): Pair<String?, String?> {
            manager.cancelAll()
            service.onMessageReceived(RemoteMessage.Builder("taxi@fcm.googleapis.com").setData(mapOf(*data)).build())
            return shadowOf(manager).allNotifications.single().extras.run {
                getString(Notification.EXTRA_TITLE) to getString(Notification.EXTRA_TEXT)
            }
        }
        // Data only: status comes before source as the kind.
        assertEquals("⚠️ Trip update" to "Driver is late.",
            received("title" to "Trip update", "body" to "Driver is late.", "status" to "cancelled", "source" to "chat"))
        // The notification payload comes before the data; event comes before status.
        assertEquals("💬 From payload" to "Payload body", received("gcm.n.e" to "1", "gcm.n.title" to "From payload",
            "gcm.n.body" to "Payload body", "title" to "From data", "event" to "chat_message", "status" to "cancelled"))
    }
}
