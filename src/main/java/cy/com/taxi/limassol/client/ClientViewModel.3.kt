package cy.com.taxi.limassol.client

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.google.android.gms.maps.model.LatLng
import cy.com.taxi.limassol.shared.ClientApi
import cy.com.taxi.limassol.shared.PasswordResetRequest
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class ClientViewModel(application: Application) : AndroidViewModel(application) {
    internal val api = ClientApi(BuildConfig.TAXI_BASE_URL)

    fun changePassword(
        currentPassword: String,
        newPassword: String,
        confirmPassword: String,
        onDone: () -> Unit = {}
    ) = viewModelScope.launch {
        busy("password_change") {
            // Without a signed-in user nothing is checked or sent, and onDone is not called.
            val u = user ?: return@busy
            if (newPassword.length < 8) {
                setError(msg("error_password_min8"))
                return@busy
            }
            if (newPassword != confirmPassword) {
                setError(msg("error_passwords_differ"))
                return@busy
            }
            if (newPassword == currentPassword) {
                setError(msg("error_password_same"))
                return@busy
            }
            // The account is identified by email, then phone, then username, whichever is first
            // non-null.
            val out = api.changePassword(identifier = u.email ?: u.phone ?: u.username, currentPassword = currentPassword, newPassword = newPassword)
            setNotice(out.message.ifBlank { msg("password_changed") })
            onDone()
        }
    }

    fun requestPasswordReset(identifier: String, onReady: (PasswordResetRequest) -> Unit) = viewModelScope.launch {
        busy("password_reset") {
            onReady(api.requestPasswordReset(identifier))
        }
    }

    fun logout() = viewModelScope.launch { busy { logoutNow() } }

    fun refresh() = viewModelScope.launch {
        try {
            applySync(api.sync())
            // When live drivers are hidden, the list is emptied so old markers do not stay on the
            // map.
            if (!settings.showLiveDriversOnMap) setDrivers(emptyList()) else setDrivers(api.liveDrivers())
        } catch (e: Throwable) {
            setSyncOnline(false)
            handleEmailVerificationGate(e)
        }
    }

    fun startPolling() = viewModelScope.launch {
        while (true) {
            // refresh() starts its own coroutine and is not awaited, so the delay runs while that
            // sync is still in flight.
            if (user != null) refresh()
            else runCatching { api.config() }.onSuccess { setSettings(it); ensureFirebase() }
            // The interval is re-read every round and clamped to 5..60 seconds, so a setting of 2
            // waits 5 seconds and 120 waits 60.
            delay(settings.liveSyncSeconds.coerceIn(5, 60).toDuration(DurationUnit.SECONDS))
        }
    }

    fun loadBookingConfig() = viewModelScope.launch {
        try {
            setBookingConfig(api.bookingConfig())
        } catch (e: Throwable) {
            setError(e.message)
        }
    }

    fun reportActiveLocation(lat: Double, lng: Double, accuracy: Float) = viewModelScope.launch {
        if (!settings.clientLocationEnabled) return@launch
        // Location reports are best effort and failures are dropped.
        runCatching { api.reportClientLocation(lat, lng, accuracy, "client_app_active") }
    }

    internal fun validCyprusPoint(point: LatLng): Boolean =
        point.latitude in 34.2..35.85 && point.longitude in 31.9..35.1

}
