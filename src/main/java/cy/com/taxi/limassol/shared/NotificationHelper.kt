/*
 * Posts app notifications on one high-importance channel. show ensures the channel exists and
 * returns silently when notification permission is missing on Android 13+. It then prefixes the
 * title with an emoji chosen from kind and title keywords, picks a message or transport category
 * from kind, and opens the app's launch activity on tap.
 */
package cy.com.taxi.limassol.shared

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import java.util.Locale

object NotificationHelper {
    const val CHANNEL = "taxi_updates"

    /**
     * Called before every notification; registering an existing channel ID again does not create a
     * duplicate, and before Android O there are no channels to create.
     */
    fun ensureChannel(context: Context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val manager = context.getSystemService(NotificationManager::class.java)
            val channel = NotificationChannel(
                CHANNEL,
                "Taxi updates",
                NotificationManager.IMPORTANCE_HIGH
            ).apply {
                description = "Trip, driver and message updates"
            }
            manager?.createNotificationChannel(channel)
        }
    }

    /**
     * Rules are checked top to bottom and the first match wins. For example, kind "ride_cancelled"
     * matches no arrival or upcoming rule, then matches "cancel" and gets ⚠️; it never reaches the
     * later "ride" rule that would give 🚕.
     */
    private fun iconFor(kind: String, title: String): String {
        val normalizedKind = kind.lowercase(Locale.ROOT)
        val normalizedTitle = title.lowercase(Locale.ROOT)
        return when {
            normalizedKind.contains("arriv") || normalizedTitle.contains("arrived") -> "📍"
            normalizedKind.contains("upcoming") || normalizedTitle.contains("upcoming") -> "📅"
            normalizedKind.contains("cancel") || normalizedTitle.contains("cancel") -> "⚠️"
            normalizedKind.contains("chat") || normalizedKind.contains("message") || normalizedTitle.contains("message") -> "💬"
            normalizedKind.contains("support") || normalizedTitle.contains("support") -> "🎧"
            normalizedKind.contains("rating") || normalizedTitle.contains("rating") -> "⭐"
            normalizedKind.contains("complete") || normalizedTitle.contains("complete") || normalizedKind.contains("assigned") -> "✅"
            normalizedKind.contains("ride") || normalizedKind.contains("booking") || normalizedKind.contains("way") || normalizedTitle.contains("taxi") || normalizedTitle.contains("ride") -> "🚕"
            else -> "🔔"
        }
    }

    private fun polishedTitle(title: String, kind: String): String {
        // A blank title falls back to a default, and a title that already starts with one of the
        // listed emojis is kept as is, so the icon is not doubled.
        val clean = title.trim().ifBlank { "Taxi.com.cy update" }
        val alreadyHasEmoji = listOf("🚕", "✅", "📅", "📍", "🛣️", "⚠️", "💬", "⭐", "🎧", "💳", "🔔")
            .any { clean.startsWith(it) }
        return if (alreadyHasEmoji) clean else "${iconFor(kind, clean)} $clean"
    }

    /**
     * The default id is the current time in milliseconds modulo Int.MAX_VALUE, so two calls in the
     * same millisecond share an id and the later notification replaces the earlier.
     */
    fun show(context: Context, title: String, body: String, kind: String = "", id: Int = (System.currentTimeMillis() % Int.MAX_VALUE).toInt()) {
        ensureChannel(context)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ActivityCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            return
        }

        // This is null when the package has no launcher activity, and the notification is then
        // posted without a tap action.
        val launchIntent = context.packageManager
            .getLaunchIntentForPackage(context.packageName)

        val contentIntent = launchIntent?.let {
            // Request code 0 with FLAG_UPDATE_CURRENT makes all notifications share one
            // PendingIntent, refreshed each time; FLAG_IMMUTABLE is required from Android 12.
            PendingIntent.getActivity(
                context,
                0,
                it,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
        }

        val polished = polishedTitle(title, kind)
        val builder = NotificationCompat.Builder(context, CHANNEL)
            .setSmallIcon(android.R.drawable.ic_dialog_map)
            .setContentTitle(polished)
            .setContentText(body)
            .setSubText("Taxi.com.cy")
            .setStyle(NotificationCompat.BigTextStyle().setBigContentTitle(polished).bigText(body))
            .setCategory(
                when {
                    kind.contains("chat", true) || kind.contains("message", true) ||
                        kind.contains("support", true) -> Notification.CATEGORY_MESSAGE
                    else -> Notification.CATEGORY_TRANSPORT
                }
            )
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)

        if (contentIntent != null) {
            builder.setContentIntent(contentIntent)
        }

        NotificationManagerCompat.from(context).notify(id, builder.build())
    }
}
