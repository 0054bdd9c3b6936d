/*
 * Turns a picked image into a downscaled JPEG data URL and uploads it as the profile image, then
 * refreshes and shows a confirmation message.
 */
package cy.com.taxi.limassol.client

import android.app.Application
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Base64

import cy.com.taxi.limassol.shared.ApiException

import java.io.ByteArrayOutputStream

suspend fun ClientViewModel.saveProfilePhotoRequest(uri: Uri) {
    val bytes = getApplication<Application>().contentResolver.openInputStream(uri)?.use { input ->
        val original = BitmapFactory.decodeStream(input) ?: throw ApiException("Unable to read that image.")
        // Fits the longer side to 720 px: 1440×1080 gives scale 0.5 and 720×540; coerceAtLeast(1)
        // keeps the divisor non-zero.
        val scale = 720f / maxOf(original.width, original.height).coerceAtLeast(1)
        // Images already within 720 px are kept as they are, never enlarged.
        val bmp = if (scale < 1f) Bitmap.createScaledBitmap(original, (original.width * scale).toInt().coerceAtLeast(1), (original.height * scale).toInt().coerceAtLeast(1), true) else original
        ByteArrayOutputStream().use { out -> bmp.compress(Bitmap.CompressFormat.JPEG, 84, out); out.toByteArray() }
    } ?: throw ApiException("Unable to read that image.")
    // The limit applies to the raw JPEG bytes, before Base64 enlarges them by about a third.
    if (bytes.size > 2_800_000) throw ApiException("Profile picture is too large. Choose a smaller image.")
    api.saveProfileImage("data:image/jpeg;base64," + Base64.encodeToString(bytes, Base64.NO_WRAP))
    refresh(); message = "Profile picture updated."
}
