/*
 * Handles Firebase Cloud Messaging callbacks for the client: it saves each refreshed token in
 * private preferences and shows each incoming message as a notification through
 * NotificationHelper.
 */
package cy.com.taxi.limassol.client

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import cy.com.taxi.limassol.shared.NotificationHelper

class ClientMessagingService : FirebaseMessagingService() {
    override fun onNewToken(token: String) {
        getSharedPreferences("fcm", MODE_PRIVATE).edit().putString("token", token).apply()
    }

    override fun onMessageReceived(message: RemoteMessage) {
        // Uses the first data key present, checked in the order event, status,
        // driver_progress_status, source; when none is present the kind is an empty string.
        val event = message.data["event"]
            ?: message.data["status"]
            ?: message.data["driver_progress_status"]
            ?: message.data["source"].orEmpty()

        NotificationHelper.show(
            this,
            title = message.notification?.title ?: message.data["title"] ?: "RideNow",
            body = message.notification?.body ?: message.data["body"] ?: "You have a new update.",
            kind = event
        )
    }
}
