package cy.com.taxi.limassol.client

import android.app.Application
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Base64
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import cy.com.taxi.limassol.shared.ApiException
import cy.com.taxi.limassol.shared.ClientApi
import cy.com.taxi.limassol.shared.Notice
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.launch

class ClientViewModel(application: Application) : AndroidViewModel(application) {
    internal val api = ClientApi()

    // Scales the photo down to at most 1400 px on its longest side and returns it as a JPEG data URI.
    internal fun identityPhotoData(uri: Uri?) = if (uri == null) "" else (getApplication<Application>().contentResolver.openInputStream(uri)?.use { stream ->
        val source = BitmapFactory.decodeStream(stream) ?: throw ApiException("Unable to read that identity photo.")
        val longest = maxOf(source.width, source.height).coerceAtLeast(1)
        val scaled = if (longest > 1400) {
            val ratio = 1400f / longest
            // For example, 4000×3000 gives a ratio of 0.35 and 1400×1050; coerceAtLeast(1) keeps a
            // very thin image from shrinking to zero pixels.
            Bitmap.createScaledBitmap(source, (source.width * ratio).toInt().coerceAtLeast(1), (source.height * ratio).toInt().coerceAtLeast(1), true)
        } else source
        val bytes = ByteArrayOutputStream().use { out -> scaled.compress(Bitmap.CompressFormat.JPEG, 88, out); out.toByteArray() }
        // The limit applies to the raw JPEG bytes. Base64 adds about a third, so 4,800,000 bytes
        // becomes about 6,400,000 characters.
        if (bytes.size > 4800000) throw ApiException("Identity photo is too large. Choose a smaller image.")
        "data:image/jpeg;base64," + Base64.encodeToString(bytes, Base64.NO_WRAP)
    } ?: throw ApiException("Unable to read that identity photo."))

    /**
     * All three photos are encoded before the request, and a null Uri is sent as an empty string.
     * If encoding, the request or refresh throws, onDone is skipped.
     */
    fun submitIdentity(legalName: String, type: String, front: Uri?, back: Uri?, selfie: Uri?, onDone: () -> Unit = {}) = viewModelScope.launch { busy { api.reviewIdentity(legalName, type, identityPhotoData(front), identityPhotoData(back), identityPhotoData(selfie)); refresh(); onDone() } }
    fun submitRating(reference: String, stars: Int, tripStars: Int, comment: String) = viewModelScope.launch { busy { api.rate(reference, stars, tripStars, comment); refresh() } }
    fun dismissCompletedRatingPrompt() { setCompletedRatingPrompt(null) }

    fun markNotice(n: Notice) = viewModelScope.launch {
        // A failed mark is ignored, and the local list changes only after the server accepts it.
        runCatching { api.markNotification(n.id) }
            .onSuccess {
                runCatching {
                    setNotices(getNotices().map { current -> if (current.id == n.id) current.copy(read = true) else current })
                }
            }
    }

    // Marks unread notices as read locally first, then reloads everything if the server rejects any of them.
    fun markAllNotices() = viewModelScope.launch {
        // The unread ids are taken before the local update so the loop still knows which ones to
        // send.
        val unread = getNotices().filterNot { it.read }.map { it.id }
        if (unread.isEmpty()) return@launch
        setNotices(getNotices().map { if (it.read) it else it.copy(read = true) })
        // Stops at the first rejected id; refresh then restores the server's real read state.
        runCatching { unread.forEach { api.markNotification(it) } }
            .onFailure { refresh(); setError(displayError(it, "notifications")) }
    }

    fun setNotifications(enabled: Boolean) = viewModelScope.launch { busy { api.setNotifications(enabled); refresh() } }
    fun updateProfile(name: String, email: String, phone: String) = viewModelScope.launch { busy { api.updateProfile(name, email, phone); refresh() } }

}
