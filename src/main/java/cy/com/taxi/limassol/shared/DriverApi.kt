/*
 * Wraps a server's driver app API as suspend functions that each make one request through a shared
 * session client and turn the JSON reply into app types. Every call targets the same
 * driver/app-api.php endpoint and picks the operation with the action query parameter, using GET
 * for reads and JSON POST for changes. A typical flow is login or a passkey options/finish pair,
 * then sync plus the booking and profile actions, and finally logout, which clears the client's
 * cookie. Parsing of the replies is delegated to helpers such as parseSettings, bookings and
 * parseExpenses.
 */
package cy.com.taxi.limassol.shared

import android.content.Context
import org.json.JSONObject

/**
 * Holds no state of its own beyond the client; all methods are independent suspend calls, and
 * results come only from response fields read here.
 */
class DriverApi(context: Context, baseUrl: String) {
    /**
     * Shared by every method, so whatever session the client keeps after login or passkey login is
     * what later calls such as sync and accept rely on.
     */
    private val http = SessionHttpClient(context, baseUrl, "TaxiComCyDriverAndroid/97.1 LimassolTaxiDriverAndroid/97.1", "ltc_driver_session")
    suspend fun config(): AppSettings = parseSettings(http.get("driver/app-api.php?action=config").optJSONObject("settings"))
    /**
     * The response body is ignored, so the caller learns the outcome only through what postJson
     * itself does or throws.
     */
    suspend fun login(identifier: String, password: String) { http.postJson("driver/app-api.php?action=login", JSONObject().put("identifier", identifier).put("password", password)) }
    suspend fun register(name: String, email: String, phone: String, password: String, vehicle: String, plate: String): DriverRegistrationResult {
        val r = http.postJson("driver/app-api.php?action=register", JSONObject().put("name", name).put("email", email).put("phone", phone).put("password", password).put("vehicle", vehicle).put("plate", plate))
        // optBoolean and optString fall back to false and an empty string, so a reply lacking
        // these fields yields active=false, pending=false, message="".
        return DriverRegistrationResult(r.optBoolean("active"), r.optBoolean("pending"), r.optString("message"))
    }
    /**
     * The finally block clears the cookie even when the logout request throws; the exception still
     * propagates after clearing.
     */
    suspend fun logout() { try { http.postJson("driver/app-api.php?action=logout", JSONObject()) } finally { http.clearCookie() } }
    /**
     * A missing request_id becomes an empty string; the id is what forgotPasswordFinish must send
     * back together with the code.
     */
    suspend fun forgotPasswordStart(identifier: String): PasswordResetRequest { val r = http.postJson("driver/app-api.php?action=forgot-password-start", JSONObject().put("identifier", identifier)); return PasswordResetRequest(r.optString("request_id"), r.optString("message")) }
    suspend fun forgotPasswordFinish(requestId: String, code: String, newPassword: String) { http.postJson("driver/app-api.php?action=forgot-password-finish", JSONObject().put("request_id", requestId).put("code", code).put("new_password", newPassword)) }
    /**
     * First half of a two-step login; passkeyLoginFinish then posts a request_id and the
     * response_json string.
     */
    suspend fun passkeyLoginOptions(): CredentialRequest = credentialRequest(http.postJson("driver/app-api.php?action=passkey-login-options", JSONObject()))
    suspend fun passkeyLoginFinish(requestId: String, responseJson: String) { http.postJson("driver/app-api.php?action=passkey-login-finish", JSONObject().put("request_id", requestId).put("response_json", responseJson)) }
    /**
     * The default empty string is still sent as android_cert_sha256 rather than leaving the key
     * out.
     */
    suspend fun passkeyRegisterOptions(androidCertSha256: String = ""): CredentialRequest = credentialRequest(http.postJson("driver/app-api.php?action=passkey-register-options", JSONObject().put("android_cert_sha256", androidCertSha256)))
    suspend fun passkeyRegisterFinish(requestId: String, responseJson: String, label: String) { http.postJson("driver/app-api.php?action=passkey-register-finish", JSONObject().put("request_id", requestId).put("response_json", responseJson).put("label", label)) }
    suspend fun passkeys(): List<PasskeyInfo> = parsePasskeys(http.get("driver/app-api.php?action=passkeys").optJSONArray("passkeys"))
    suspend fun removePasskey(id: String) { http.postJson("driver/app-api.php?action=passkey-remove", JSONObject().put("id", id)) }
    suspend fun changePassword(currentPassword: String, newPassword: String, confirmPassword: String) { http.postJson("driver/app-api.php?action=password-change", JSONObject().put("current_password", currentPassword).put("new_password", newPassword).put("confirm_password", confirmPassword)) }

    /**
     * getJSONObject throws a JSONException when driver is absent, so a reply without it fails the
     * whole sync, while the other sections use opt calls and may hand null to their parsers.
     */
    suspend fun sync(): DriverSync {
        val r = http.get("driver/app-api.php?action=sync")
        val driver = parseDriver(r.getJSONObject("driver"))
        val settings = parseSettings(r.optJSONObject("settings"))
        val bookings = bookings(r.optJSONArray("bookings"))
        val notifications = notices(r.optJSONArray("notifications"))
        val support = parseSupport(r.optJSONObject("support"))
        val expenses = parseExpenses(r.optJSONArray("expenses"))
        val withdrawals = parseWithdrawals(r.optJSONArray("withdrawals"))
        return DriverSync(driver, settings, bookings, notifications, support, expenses, withdrawals)
    }
    suspend fun availability(online: Boolean) { http.postJson("driver/app-api.php?action=availability", JSONObject().put("online", online)) }
    /**
     * The reference defaults to an empty string and is always included in the body.
     */
    suspend fun location(lat: Double, lng: Double, accuracy: Float, bearing: Float, speed: Float, reference: String = "") {
        http.postJson("driver/app-api.php?action=location", JSONObject().put("lat", lat).put("lng", lng).put("accuracy", accuracy).put("bearing", bearing).put("speed", speed).put("reference", reference))
    }
    suspend fun accept(reference: String) { http.postJson("driver/app-api.php?action=accept", JSONObject().put("reference", reference)) }
    suspend fun startBooking(reference: String) { http.postJson("driver/app-api.php?action=start-booking", JSONObject().put("reference", reference)) }
    /**
     * Posts to the decline-booking action with a required reason, unlike decline below, which uses
     * the separate decline action.
     */
    suspend fun unassign(reference: String, reason: String) { http.postJson("driver/app-api.php?action=decline-booking", JSONObject().put("reference", reference).put("reason", reason)) }
    /**
     * The reason defaults to an empty string, which is still sent.
     */
    suspend fun decline(reference: String, reason: String = "") { http.postJson("driver/app-api.php?action=decline", JSONObject().put("reference", reference).put("reason", reason)) }
    suspend fun progress(reference: String, status: String) { http.postJson("driver/app-api.php?action=progress", JSONObject().put("reference", reference).put("status", status)) }
    /**
     * Posts to the trip-status action, not progress, and sends an empty reason unless one is
     * given.
     */
    suspend fun finish(reference: String, status: String, reason: String = "") { http.postJson("driver/app-api.php?action=trip-status", JSONObject().put("reference", reference).put("status", status).put("reason", reason)) }
    suspend fun updateProfile(name: String, email: String, phone: String) { http.postJson("driver/app-api.php?action=profile-update", JSONObject().put("name", name).put("email", email).put("phone", phone)) }
    /**
     * Returns the profile_image field, or an empty string when the reply lacks it.
     */
    suspend fun saveProfileImage(dataUrl: String): String = http.postJson("driver/app-api.php?action=profile-image-save", JSONObject().put("data_url", dataUrl)).optString("profile_image")
    suspend fun deleteProfileImage() { http.postJson("driver/app-api.php?action=profile-image-delete", JSONObject()) }
    suspend fun supportSync(): SupportThread = parseSupport(http.get("driver/app-api.php?action=support-sync").optJSONObject("support"))
    /**
     * The attachment fields are always sent, as empty strings when no file is attached; the
     * reply's support object is parsed into the updated thread.
     */
    suspend fun supportSend(message: String, attachmentData: String = "", attachmentName: String = ""): SupportThread = parseSupport(http.postJson("driver/app-api.php?action=support-send", JSONObject().put("message", message).put("attachment_data", attachmentData).put("attachment_name", attachmentName)).optJSONObject("support"))
    /**
     * Returns the expense list from the reply, so the caller can replace its local list without
     * another sync.
     */
    suspend fun addExpense(amount: Double, reason: String, description: String): List<DriverExpense> {
        val r = http.postJson("driver/app-api.php?action=expense-add", JSONObject().put("amount", amount).put("reason", reason).put("description", description))
        return parseExpenses(r.optJSONArray("expenses"))
    }
    suspend fun deleteExpense(id: String): List<DriverExpense> {
        val r = http.postJson("driver/app-api.php?action=expense-delete", JSONObject().put("id", id))
        return parseExpenses(r.optJSONArray("expenses"))
    }
    /**
     * Like the expense calls, returns the withdrawals list parsed from the reply.
     */
    suspend fun requestWithdraw(amount: Double, note: String = ""): List<DriverWithdrawal> {
        val r = http.postJson("driver/app-api.php?action=withdraw-request", JSONObject().put("amount", amount).put("note", note))
        return parseWithdrawals(r.optJSONArray("withdrawals"))
    }
    suspend fun selectVehicle(vehicleId: String, vehicleClass: String, vehicleType: String) { http.postJson("driver/app-api.php?action=vehicle-select", JSONObject().put("vehicle_id", vehicleId).put("vehicle_class", vehicleClass).put("vehicle_type", vehicleType)) }
    suspend fun setNotifications(enabled: Boolean) { http.postJson("driver/app-api.php?action=notification-preference", JSONObject().put("enabled", enabled)) }
    suspend fun sendChat(reference: String, message: String) { http.postJson("driver/app-api.php?action=chat-send", JSONObject().put("reference", reference).put("message", message)) }
    suspend fun rateClient(reference: String, stars: Int, comment: String) { http.postJson("driver/app-api.php?action=client-rate", JSONObject().put("reference", reference).put("stars", stars).put("comment", comment)) }
    /**
     * The platform field is fixed to "android" for every token sent.
     */
    suspend fun registerDeviceToken(token: String) { http.postJson("driver/app-api.php?action=device-token", JSONObject().put("token", token).put("platform", "android")) }
}
