package cy.com.taxi.limassol.client

import android.app.Application
import android.net.Uri
import android.util.Base64
import androidx.core.content.edit
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import cy.com.taxi.limassol.shared.ApiException
import cy.com.taxi.limassol.shared.ClientApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

// This file holds one section of ClientViewModel: the profile photo, support chat,
// trip cancellation and driver report actions, and the appearance override setters.
// Members used here but declared in other parts of the class:
//   fun getSettings(): AppSettings
//   private fun setError(s: String?)
//   fun setMessage(s: String?)
//   fun setSupport(thread: SupportThread?)
//   private fun setDarkModeOverride(s: String)
//   private fun setThemePresetOverride(s: String)
//   private fun setDensityOverride(s: String)
//   private fun setShapeStyleOverride(s: String)
//   private fun setSizeScaleOverride(s: String)
//   private fun setCompletedTripAnimation(booking: Booking?)
//   private fun displayError(e: Throwable, key: String): String
//   private suspend fun busy(errorKey: String? = null, block: suspend () -> Unit)
class ClientViewModel(application: Application) : AndroidViewModel(application) {
    private val appearancePrefs = application.getSharedPreferences("client_ui", android.content.Context.MODE_PRIVATE)
    private lateinit var api: ClientApi

    fun saveProfilePhoto(uri: Uri) = viewModelScope.launch {
        busy { saveProfilePhotoRequest(uri) }
    }

    fun deleteProfilePhoto() = viewModelScope.launch {
        busy { deleteProfilePhotoRequest() }
    }

    fun updateDarkModeOverride(mode: String) {
        // A mode outside the allowed values, or any mode while the setting is disabled, is stored
        // as "system". The in-memory value is set before it is persisted.
        val normalized = if (getSettings().allowUserDarkMode && mode in listOf("light", "dark")) mode else "system"
        setDarkModeOverride(normalized)
        appearancePrefs.edit { putString("dark_mode_override", normalized) }
    }

    fun updateThemePresetOverride(preset: String) {
        val allowed = setOf("taxi_signature", "taxi_classic", "cyprus_sunset", "executive_gold", "coastal_blue", "graphite", "midnight_blue", "mediterranean_teal", "emerald_night", "royal_purple", "pearl_white", "neon_city")
        val normalized = if (getSettings().allowUserThemePreset && preset in allowed) preset else "system"
        setThemePresetOverride(normalized)
        appearancePrefs.edit { putString("theme_preset_override", normalized) }
    }

    fun updateDensityOverride(value: String) {
        val normalized = if (getSettings().allowUserDensity && value in setOf("comfortable", "compact", "spacious")) value else "system"
        setDensityOverride(normalized)
        appearancePrefs.edit { putString("density_override", normalized) }
    }

    fun updateShapeStyleOverride(value: String) {
        val normalized = if (getSettings().allowUserShapeStyle && value in setOf("balanced", "curvy", "wavy", "capsule", "squircle")) value else "system"
        setShapeStyleOverride(normalized)
        appearancePrefs.edit { putString("shape_style_override", normalized) }
    }

    fun updateSizeScaleOverride(value: String) {
        val normalized = if (getSettings().allowUserSizeScale && value in setOf("small", "standard", "large", "extra_large")) value else "system"
        setSizeScaleOverride(normalized)
        appearancePrefs.edit { putString("size_scale_override", normalized) }
    }

    fun loadSupport() = viewModelScope.launch {
        // When chat is disabled, no sync is attempted and no error is shown.
        if (!getSettings().helpCenterChatEnabled) return@launch
        runCatching {
            setSupport(api.supportSync())
        }.onFailure { error ->
            setError(displayError(error, "chat"))
        }
    }

    private fun evidenceData(uri: Uri?): Pair<String, String> {
        // With no attachment, both the data URL and the file name are empty strings, and the
        // request is sent without evidence.
        if (uri == null) return "" to ""
        val app = getApplication<Application>()
        // A stream that can't be opened throws before any request is made, so nothing is sent.
        val bytes = app.contentResolver.openInputStream(uri)?.use { it.readBytes() }
            ?: throw ApiException("Unable to read attachment.")
        // The limit applies to raw bytes, and Base64 adds about a third, so 5,800,000 bytes become
        // a 7,733,336-character data URL (ceil(5,800,000 / 3) × 4).
        if (bytes.size > 5_800_000) throw ApiException("Attachment must be smaller than 6 MB.")
        val mimeType = app.contentResolver.getType(uri) ?: "image/jpeg"
        // The name is cut to 100 characters and falls back to "proof" when the URI has no path.
        val fileName = uri.lastPathSegment?.substringAfterLast('/')?.take(100) ?: "proof"
        // NO_WRAP keeps the Base64 on one line, so the data URL has no embedded line breaks.
        val dataUrl = "data:$mimeType;base64,${Base64.encodeToString(bytes, Base64.NO_WRAP)}"
        return dataUrl to fileName
    }

    fun sendSupport(messageText: String, attachment: Uri? = null) = viewModelScope.launch {
        busy(errorKey = "chat") {
            val (data, name) = evidenceData(attachment)
            setSupport(api.supportSend(messageText, data, name))
        }
    }

    fun reportDriver(reference: String, mode: String, description: String, attachment: Uri? = null, onDone: () -> Unit = {}) = viewModelScope.launch {
        busy {
            val (data, name) = evidenceData(attachment)
            api.reportDriver(reference, mode, description, data, name)
            // If the report request throws, this line is skipped, so the callback runs only after
            // the report succeeds.
            onDone()
        }
    }

    fun cancelTrip(reference: String) = viewModelScope.launch {
        busy {
            val message = api.cancelTrip(reference)
            setMessage(message)
        }
    }

    fun dismissCompletedTripAnimation() = setCompletedTripAnimation(null)

    fun sendChat(ref: String, msg: String) = viewModelScope.launch {
        busy(errorKey = "chat") { setChat(ref, api.sendChat(ref, msg)) }
    }

    fun clearError() {
        setError(null)
    }

    fun clearMessage() {
        setMessage(null)
    }
}
