/*
 * Registers a new passkey: fetches options tied to the app's signing certificate hash, creates the
 * credential on this device, finishes registration with the label, then reloads the passkey list.
 */
package cy.com.taxi.limassol.client

import android.app.Activity
import android.app.Application
import cy.com.taxi.limassol.shared.TaxiPasskeys
import cy.com.taxi.limassol.shared.androidSigningCertificateSha256

internal suspend fun ClientViewModel.createPasskeyAndNotify(
    activity: Activity,
    label: String,
) {
    val signingHash = androidSigningCertificateSha256(getApplication<Application>())
    val options = api.passkeyRegisterOptions(signingHash)
    val credential = TaxiPasskeys(activity).create(options.requestJson)
    api.passkeyRegisterFinish(options.requestId, credential, label)
    passkeys = api.passkeys()
    message = "Passkey created on this device."
}
