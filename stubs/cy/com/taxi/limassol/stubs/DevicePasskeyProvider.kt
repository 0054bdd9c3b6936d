/*
 * Stand-in for the device's credential provider (Google Password Manager or another passkey app), a
 * sign-in service that can't run under Robolectric. androidx.credentials finds it through a service's
 * meta-data `androidx.credentials.CREDENTIAL_PROVIDER_KEY` once the platform credential service is
 * marked unavailable (install()). It answers from the request it gets: a registration makes a new
 * credential for the request's rp and user and keeps it; a sign-in presents a kept credential that the
 * request allows, or fails with "no credential". `cancelNext` plays a user who dismisses the sheet.
 */
package cy.com.taxi.limassol.stubs

import android.content.Context
import android.content.pm.ServiceInfo
import android.os.Bundle
import android.os.CancellationSignal
import android.util.Base64
import androidx.credentials.ClearCredentialStateRequest
import androidx.credentials.CreateCredentialRequest
import androidx.credentials.CreateCredentialResponse
import androidx.credentials.CreatePublicKeyCredentialRequest
import androidx.credentials.CreatePublicKeyCredentialResponse
import androidx.credentials.CredentialManagerCallback
import androidx.credentials.CredentialProvider
import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetCredentialResponse
import androidx.credentials.GetPublicKeyCredentialOption
import androidx.credentials.PublicKeyCredential
import androidx.credentials.exceptions.ClearCredentialException
import androidx.credentials.exceptions.CreateCredentialCancellationException
import androidx.credentials.exceptions.CreateCredentialException
import androidx.credentials.exceptions.CreateCredentialUnsupportedException
import androidx.credentials.exceptions.GetCredentialCancellationException
import androidx.credentials.exceptions.GetCredentialException
import androidx.credentials.exceptions.NoCredentialException
import java.security.SecureRandom
import java.util.concurrent.Executor
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowServiceManager

class DevicePasskeyProvider(@Suppress("UNUSED_PARAMETER") context: Context) : CredentialProvider {
    data class Kept(val id: String, val rpId: String, val userHandle: String)

    companion object {
        val kept = mutableListOf<Kept>()
        var cancelNext = false

        /** Routes Credential Manager to this provider for the app under test. */
        fun install(context: Context) {
            kept.clear(); cancelNext = false
            ShadowServiceManager.setServiceAvailability(Context.CREDENTIAL_SERVICE, false)
            val info = ServiceInfo().apply {
                packageName = context.packageName
                name = "cy.com.taxi.limassol.stubs.DevicePasskeyService"
                enabled = true
                metaData = Bundle().apply { putString("androidx.credentials.CREDENTIAL_PROVIDER_KEY", DevicePasskeyProvider::class.java.name) }
            }
            shadowOf(context.packageManager).addOrUpdateService(info)
        }

        private fun b64(bytes: ByteArray) = Base64.encodeToString(bytes, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)
        /**
         * The origin is fixed text, while a device puts the hash of the calling app's signing
         * certificate there.
         */
        private fun clientData(type: String, challenge: String) =
            b64(JSONObject().put("type", type).put("challenge", challenge).put("origin", "android:apk-key-hash:stand-in").toString().toByteArray())
    }

    override fun isAvailableOnDevice() = true

    /**
     * cancellationSignal is never read here, so only cancelNext cancels a request, while a real
     * provider stops when the signal is cancelled.
     */
    override fun onCreateCredential(context: Context, request: CreateCredentialRequest, cancellationSignal: CancellationSignal?,
                                    executor: Executor, callback: CredentialManagerCallback<CreateCredentialResponse, CreateCredentialException>) {
        if (cancelNext) { cancelNext = false; executor.execute { callback.onError(CreateCredentialCancellationException("The user dismissed the sheet.")) }; return }
        if (request !is CreatePublicKeyCredentialRequest) { executor.execute { callback.onError(CreateCredentialUnsupportedException("Only passkeys.")) }; return }
        val options = JSONObject(request.requestJson)
        val id = b64(ByteArray(16).also { SecureRandom().nextBytes(it) })
        kept += Kept(id, options.optJSONObject("rp")?.optString("id").orEmpty(), options.optJSONObject("user")?.optString("id").orEmpty())
        // attestationObject is encoded text, not the CBOR map that WebAuthn defines, and no key
        // pair stands behind this credential.
        val response = JSONObject().put("id", id).put("rawId", id).put("type", "public-key").put("authenticatorAttachment", "platform")
            .put("response", JSONObject().put("clientDataJSON", clientData("webauthn.create", options.optString("challenge")))
                .put("attestationObject", b64("none".toByteArray())).put("transports", JSONArray().put("internal")))
            .put("clientExtensionResults", JSONObject())
        executor.execute { callback.onResult(CreatePublicKeyCredentialResponse(response.toString())) }
    }

    override fun onGetCredential(context: Context, request: GetCredentialRequest, cancellationSignal: CancellationSignal?,
                                 executor: Executor, callback: CredentialManagerCallback<GetCredentialResponse, GetCredentialException>) {
        if (cancelNext) { cancelNext = false; executor.execute { callback.onError(GetCredentialCancellationException("The user dismissed the sheet.")) }; return }
        val options = JSONObject(request.credentialOptions.filterIsInstance<GetPublicKeyCredentialOption>().firstOrNull()?.requestJson ?: "{}")
        val allowed = options.optJSONArray("allowCredentials")?.let { a -> (0 until a.length()).map { a.getJSONObject(it).optString("id") } }.orEmpty()
        val rpId = options.optString("rpId")
        // The last kept match is returned without a picker, and a blank rp id on either side
        // matches any rp.
        val credential = kept.lastOrNull { (allowed.isEmpty() || it.id in allowed) && (rpId.isBlank() || it.rpId.isBlank() || it.rpId == rpId) }
        if (credential == null) { executor.execute { callback.onError(NoCredentialException("No passkey for this request.")) }; return }
        // authenticatorData and signature are fixed bytes, not the rp id hash, flags and counter,
        // and a signature over them, that WebAuthn requires.
        val response = JSONObject().put("id", credential.id).put("rawId", credential.id).put("type", "public-key").put("authenticatorAttachment", "platform")
            .put("response", JSONObject().put("clientDataJSON", clientData("webauthn.get", options.optString("challenge")))
                .put("authenticatorData", b64("auth".toByteArray())).put("signature", b64("signed".toByteArray())).put("userHandle", credential.userHandle))
            .put("clientExtensionResults", JSONObject())
        executor.execute { callback.onResult(GetCredentialResponse(PublicKeyCredential(response.toString()))) }
    }

    override fun onClearCredential(request: ClearCredentialStateRequest, cancellationSignal: CancellationSignal?, executor: Executor,
                                   callback: CredentialManagerCallback<Void?, ClearCredentialException>) {
        executor.execute { callback.onResult(null) }
    }
}
