package cy.com.taxi.limassol.client

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import androidx.lifecycle.AndroidViewModel
import com.google.firebase.Firebase
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions
import com.google.firebase.messaging.messaging
import cy.com.taxi.limassol.shared.ApiException
import cy.com.taxi.limassol.shared.ClientApi
import cy.com.taxi.limassol.shared.ClientSync
import cy.com.taxi.limassol.shared.NotificationHelper
import cy.com.taxi.limassol.shared.RegistrationResult

class ClientViewModel(
    application: Application,
    private val api: ClientApi = ClientApi(),
    private val noticePrefs: SharedPreferences = application.getSharedPreferences(
        "taxi_client_notices", Context.MODE_PRIVATE
    ),
    private val shownNoticeIds: MutableSet<String> = HashSet(
        noticePrefs.getStringSet("ids", emptySet()).orEmpty()
    ),
) : AndroidViewModel(application) {

    internal fun applySync(s: ClientSync) {
        syncOnline = true
        val now = java.text.SimpleDateFormat("dd MMM yyyy HH:mm:ss", java.util.Locale.getDefault()).format(java.util.Date())
        lastSyncAt = now
        // Taken before bookings is replaced, so statuses can be compared with the new sync.
        val previousBookingStatuses = bookings.associateBy { it.reference }
        user = s.user; settings = s.settings
        // Overrides the settings no longer allow fall back to "system".
        if (!s.settings.allowUserDarkMode && darkModeOverride != "system") updateDarkModeOverride("system")
        if (!s.settings.allowUserThemePreset && themePresetOverride != "system") updateThemePresetOverride("system")
        if (!s.settings.allowUserDensity && densityOverride != "system") updateDensityOverride("system")
        if (!s.settings.allowUserShapeStyle && shapeStyleOverride != "system") updateShapeStyleOverride("system")
        if (!s.settings.allowUserSizeScale && sizeScaleOverride != "system") updateSizeScaleOverride("system")
        bookings = s.bookings
        // An empty previous list gives no baseline, so bookings already completed are not
        // animated.
        val firstSync = previousBookingStatuses.isEmpty()
        val completedAfterPreviousView = if (firstSync) null else s.bookings.firstOrNull { booking ->
            booking.status == "completed" &&
                previousBookingStatuses[booking.reference]?.status != "completed"
        }
        completedAfterPreviousView?.let {
            setCompletedTripAnimation(it)
            resetBookingFlow()
        }
        if (s.settings.clientCompletionRatingPromptEnabled &&
            completedRatingPrompt == null &&
            previousBookingStatuses.isNotEmpty()
        ) {
            // Only set when no prompt is pending. It needs a named driver, no rating yet, and a
            // status that just became completed.
            completedRatingPrompt = s.bookings.firstOrNull { booking ->
                booking.status == "completed" && booking.driverName.isNotBlank() &&
                    booking.clientRating == null && previousBookingStatuses[booking.reference]?.status != "completed"
            }
        }
        notices = s.notifications; hub = s.hub; support = s.support
        // Each unread notice is shown once; shown ids are kept in the preferences.
        val newNotices = s.notifications.filter {
            // add returns false for an id already in the set, so this both filters duplicates and
            // records new ones. Read notices are never recorded.
            !it.read && shownNoticeIds.add(it.id)
        }
        if (newNotices.isNotEmpty()) {
            // At most 500 ids are written back. The in-memory set keeps every id added in this
            // session.
            noticePrefs.edit()
                .putStringSet("ids", shownNoticeIds.toList().takeLast(500).toSet())
                .apply()
        }
        // The same notice id always yields the same notification id.
        newNotices.forEach { NotificationHelper.show(getApplication<Application>(), it.title, it.body, it.source, it.id.hashCode()) }
    }

    private fun ensureFirebase() {
        val app = getApplication<Application>()
        val appId = settings.firebaseClientAppId
        if (appId.isBlank() || settings.firebaseApiKey.isBlank() || settings.firebaseProjectId.isBlank() ||
            settings.firebaseSenderId.isBlank()
        ) return
        // getInstance throws when no default app exists; this turns that into null.
        val existing = runCatching { FirebaseApp.getInstance() }.getOrNull()
        if (existing != null) {
            val sameProject = existing.options.applicationId == appId &&
                existing.options.projectId == settings.firebaseProjectId
            // Only the app id and project id are compared. A changed API key or sender id alone
            // keeps the existing app.
            if (sameProject) return
            runCatching { existing.delete() }
        }
        runCatching {
            FirebaseApp.initializeApp(
                app,
                FirebaseOptions.Builder()
                    .setApplicationId(appId)
                    .setApiKey(settings.firebaseApiKey)
                    .setProjectId(settings.firebaseProjectId)
                    .setGcmSenderId(settings.firebaseSenderId)
                    .build()
            )
        }
    }

    internal suspend fun registerPush() {
        // Skips registration when no Firebase app was set up.
        if (runCatching { FirebaseApp.getInstance() }.isFailure) return
        runCatching {
            val t = awaitToken(Firebase.messaging.token)
            if (t.isNotBlank()) api.registerDeviceToken(t)
        }
    }

    /**
     * Detection relies on the error message text. It returns false when no user is signed in.
     */
    private fun handleEmailVerificationGate(e: Throwable): Boolean {
        val raw = e.message ?: ""
        val requiresCode = raw.contains("6-digit code", ignoreCase = true) ||
            raw.contains("verify your email", ignoreCase = true) ||
            raw.contains("verification before use", ignoreCase = true)
        val current = user ?: return false
        if (!requiresCode) return false
        pendingVerification = RegistrationResult(
            requiresVerification = true,
            userId = current.id,
            email = current.email,
            message = raw.ifBlank { "Enter the 6-digit code sent to your email." },
        )
        // Clearing user drops the session so the verification step can take over.
        user = null
        error = null
        message = null
        return true
    }

    private fun displayError(e: Throwable, key: String = "generic"): String {
        val raw = e.message ?: ""
        // ApiException text with content is shown as is. Anything else goes through the configured
        // error text for key.
        return if (e is ApiException && raw.isNotBlank()) raw else settings.errorText(key, raw.ifBlank { "Something went wrong. Please try again." })
    }

    private suspend fun busy(errorKey: String = "generic", block: suspend () -> Unit) {
        loading = true; error = null
        try { block() } catch (e: Throwable) {
            if (!handleEmailVerificationGate(e)) error = displayError(e, errorKey)
        }
        finally { loading = false }
    }
}
