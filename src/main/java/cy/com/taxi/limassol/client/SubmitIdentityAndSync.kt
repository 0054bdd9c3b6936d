/*
 * Checks that each identity photo required by settings was supplied, then uploads the document
 * details and photos. After that it syncs client state, sets a success message and calls onDone.
 */
package cy.com.taxi.limassol.client

import android.net.Uri
import cy.com.taxi.limassol.shared.ApiException

internal suspend fun ClientViewModel.submitIdentityAndSync(
    front: Uri?,
    back: Uri?,
    selfie: Uri?,
    legalName: String,
    type: String,
    onDone: () -> Unit
) {
    // Each missing required photo throws before any upload, so nothing is sent when a check fails.
    if (settings.clientIdentityRequireFront && front == null) throw ApiException("Upload the front of your identity document.")
    if (settings.clientIdentityRequireBack && back == null) throw ApiException("Upload the back of your identity document.")
    if (settings.clientIdentityRequireSelfie && selfie == null) throw ApiException("Upload a clear photo of your face.")
    api.submitIdentity(legalName, type, identityPhotoData(front), identityPhotoData(back), identityPhotoData(selfie))
    applySync(api.sync())
    message = "Identity verification submitted for manual review."
    onDone()
}
