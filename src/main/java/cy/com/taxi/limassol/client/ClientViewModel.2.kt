package cy.com.taxi.limassol.client

import android.app.Activity
import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import cy.com.taxi.limassol.shared.ClientApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Every action runs in viewModelScope, so calls still in flight are cancelled when the ViewModel
 * is cleared. The returned Job lets callers wait for or cancel one action.
 */
class ClientViewModel(application: Application) : AndroidViewModel(application) {
    val api = ClientApi(BuildConfig.API_URL)

    fun login(email: String, password: String): Job = viewModelScope.launch {
        busy {
            user = api.login(email, password)
        }
    }

    fun register(name: String, email: String, phone: String, password: String, inviteCode: String = ""): Job =
        viewModelScope.launch {
            busy {
                // Registration leaves user unchanged; verifyRegistration sets it afterwards.
                pendingVerification = api.register(name, email, phone, password, inviteCode)
            }
        }

    fun verifyRegistration(code: String): Job = viewModelScope.launch {
        busy {
            user = api.verifyRegistration(code)
        }
    }

    fun resendVerification(): Job = viewModelScope.launch {
        busy {
            api.resendVerification()
        }
    }

    fun resendCurrentVerification(): Job = viewModelScope.launch {
        busy {
            api.resendCurrentVerification()
        }
    }

    fun cancelVerification(): Job = viewModelScope.launch {
        // A failed logout is ignored; the local state is cleared either way.
        runCatching { api.logout() }
        // These assignments come after the only suspending call, so they run even when logout
        // throws.
        pendingVerification = null
        user = null
        message = null
    }

    /**
     * The Activity is passed in per call rather than stored in this ViewModel.
     */
    fun passkeyLogin(activity: Activity): Job = viewModelScope.launch {
        busy("passkey") {
            user = api.passkeyLogin(activity)
        }
    }

    fun createPasskey(activity: Activity, label: String = "This device"): Job = viewModelScope.launch {
        busy("passkey") {
            api.createPasskey(activity, label)
        }
    }

    /**
     * Catching Throwable also swallows cancellation. On failure, passkeys keeps its previous
     * value.
     */
    fun loadPasskeys(): Job = viewModelScope.launch {
        // Errors while loading the passkey list are silently ignored.
        try {
            passkeys = api.passkeys()
        } catch (e: Throwable) {
        }
    }

    fun removePasskey(id: String): Job = viewModelScope.launch {
        busy {
            api.removePasskey(id)
        }
    }
}
