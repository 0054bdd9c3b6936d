/*
 * Wraps Android Credential Manager for passkey registration and sign-in. Each suspend method
 * passes a WebAuthn request JSON to the system credential UI on the held Activity and returns the
 * response JSON. Every failure reaches the caller as ApiException: one already of that type passes
 * through unchanged, and any other throwable becomes a user-facing message chosen from its class
 * name and message text.
 */
package cy.com.taxi.limassol.shared

import android.app.Activity
import androidx.credentials.CreatePublicKeyCredentialRequest
import androidx.credentials.CreatePublicKeyCredentialResponse
import androidx.credentials.CredentialManager
import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetPublicKeyCredentialOption
import androidx.credentials.PublicKeyCredential

class TaxiPasskeys(private val activity: Activity) {
    /**
     * Created once per instance from the activity, and the same activity is passed to each call as
     * the UI context.
     */
    private val manager = CredentialManager.create(activity)

    suspend fun create(requestJson: String): String {
        return try {
            val request = CreatePublicKeyCredentialRequest(requestJson)
            // A response of any other type fails the cast and throws ApiException, which the first
            // catch rethrows unchanged.
            val response = manager.createCredential(activity, request) as? CreatePublicKeyCredentialResponse
                ?: throw ApiException("Passkey creation did not return a WebAuthn credential.")
            response.registrationResponseJson
        } catch (error: ApiException) {
            throw error
        } catch (error: Throwable) {
            throw ApiException(passkeyError("create", error))
        }
    }

    suspend fun signIn(requestJson: String): String {
        return try {
            // Only a public-key option is requested, and any other credential type that comes back
            // fails the cast below.
            val request = GetCredentialRequest(listOf(GetPublicKeyCredentialOption(requestJson)))
            val response = manager.getCredential(activity, request)
            val credential = response.credential as? PublicKeyCredential
                ?: throw ApiException("No matching Cabs.example passkey was selected.")
            credential.authenticationResponseJson
        } catch (error: ApiException) {
            throw error
        } catch (error: Throwable) {
            throw ApiException(passkeyError("sign in with", error))
        }
    }

    /**
     * Branches are tested in order and the first match wins, so a class name containing
     * Cancellation is reported as cancelled even if its message mentions origin.
     */
    private fun passkeyError(action: String, error: Throwable): String {
        val type = error.javaClass.simpleName
        val message = error.message.orEmpty().trim()
        return when {
            type.contains("Cancellation", ignoreCase = true) -> "Passkey $action was cancelled."
            type.contains("NoCredential", ignoreCase = true) -> "No Cabs.example passkey is available on this device."
            type.contains("ProviderConfiguration", ignoreCase = true) ||
                message.contains("provider configuration", ignoreCase = true) ->
                "The Android passkey provider is not configured. Update Google Play services and make sure a screen lock is enabled."
            message.contains("asset", ignoreCase = true) ||
                message.contains("origin", ignoreCase = true) ||
                Regex("\\brp", RegexOption.IGNORE_CASE).containsMatchIn(message) ||
                message.contains("relying party", ignoreCase = true) ->
                "Cabs.example could not verify this app with the server. The app signing certificate association has been refreshed; try Create Passkey again."
            type.contains("Unsupported", ignoreCase = true) ->
                "Passkeys are not supported by the credential provider on this device."
            else -> "Passkey authentication could not be completed on this device" + if (message.isBlank()) "." else ": ${message.take(180)}"
        }
    }
}
