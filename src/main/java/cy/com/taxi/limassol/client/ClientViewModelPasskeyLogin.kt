/*
 * Signs in with a passkey: server options drive the device prompt, and the returned assertion is
 * sent back before syncing and registering for push.
 */
package cy.com.taxi.limassol.client

import android.app.Activity

import cy.com.taxi.limassol.shared.TaxiPasskeys

internal suspend fun ClientViewModel.passkeyLoginRequest(activity: Activity) {
    val options = api.passkeyLoginOptions()
    val assertion = TaxiPasskeys(activity).signIn(options.requestJson)
    api.passkeyLoginFinish(options.requestId, assertion)
    applySync(api.sync())
    registerPush()
}
