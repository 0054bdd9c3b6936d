/*
 * Holds the client app's screen state as Compose state and turns UI actions into coroutines that
 * call the shared API client. Construction runs bootstrap, which loads settings and then a first
 * sync. applySync copies each server snapshot into user, settings, bookings, notices, hub and
 * support, and raises the completed-trip animation, the rating prompt and local notifications.
 * Most actions run inside busy, which toggles loading and turns failures into error text or the
 * email-verification gate. The booking flow sets pickup and destination, then recalcDiscovery
 * quotes a route and lists vehicles for the chosen class and vehicle type.
 */
package cy.com.taxi.limassol.client

import android.app.Activity
import android.app.Application
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Base64
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.edit
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.tasks.Task
import com.google.firebase.Firebase
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions
import com.google.firebase.messaging.messaging
import cy.com.taxi.limassol.shared.ApiException
import cy.com.taxi.limassol.shared.AppSettings
import cy.com.taxi.limassol.shared.AvailableVehicle
import cy.com.taxi.limassol.shared.Booking
import cy.com.taxi.limassol.shared.BookingConfig
import cy.com.taxi.limassol.shared.ClientApi
import cy.com.taxi.limassol.shared.ClientHub
import cy.com.taxi.limassol.shared.ClientSync
import cy.com.taxi.limassol.shared.ClientUser
import cy.com.taxi.limassol.shared.DriverLocation
import cy.com.taxi.limassol.shared.Notice
import cy.com.taxi.limassol.shared.NotificationHelper
import cy.com.taxi.limassol.shared.PasskeyInfo
import cy.com.taxi.limassol.shared.PasswordResetRequest
import cy.com.taxi.limassol.shared.Place
import cy.com.taxi.limassol.shared.PlaceSuggestion
import cy.com.taxi.limassol.shared.RegistrationResult
import cy.com.taxi.limassol.shared.RouteQuote
import cy.com.taxi.limassol.shared.SupportThread
import java.io.ByteArrayOutputStream
import java.util.Locale
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Starts bootstrap as soon as it is constructed; periodic updates only happen once a caller
 * launches startPolling.
 */
class ClientViewModel(app: Application) : AndroidViewModel(app) {
    /**
     * The one API client used by every action here, including blocks passed to perform.
     */
    internal val api = ClientApi(app, BuildConfig.API_URL)
    /**
     * Replaced by config during bootstrap, by config while polling signed out, and by every
     * applied sync; it supplies error texts, appearance permissions and the polling interval.
     */
    var settings by mutableStateOf(AppSettings())
        private set
    /**
     * Null means signed out, and startPolling uses that to choose between a full refresh and a
     * config-only poll; the verification gate and cancelVerification both set it back to null.
     */
    var user by mutableStateOf<ClientUser?>(null)
        internal set
    /**
     * Starts true, so the UI shows loading until bootstrap finishes; busy sets it true and then
     * false around each action.
     */
    var loading by mutableStateOf(true)
        private set
    /**
     * Set true by every applied sync and false whenever a sync or live-driver request fails.
     */
    var syncOnline by mutableStateOf(false)
        private set
    /**
     * Local device time of the last applied sync, formatted with the default locale; empty until
     * the first sync.
     */
    var lastSyncAt by mutableStateOf("")
        private set
    var error by mutableStateOf<String?>(null)
        private set
    var message by mutableStateOf<String?>(null)
        internal set
    var bookings by mutableStateOf<List<Booking>>(emptyList())
        internal set
    var notices by mutableStateOf<List<Notice>>(emptyList())
        internal set
    var drivers by mutableStateOf<List<DriverLocation>>(emptyList())
        private set
    var hub by mutableStateOf(ClientHub())
        internal set
    var support by mutableStateOf(SupportThread())
        internal set
    /**
     * Set when the server demands an email code from a signed-in user, or during registration;
     * cancelVerification clears it.
     */
    var pendingVerification by mutableStateOf<RegistrationResult?>(null)
        internal set
    private val appearancePrefs = app.getSharedPreferences("client_appearance", Context.MODE_PRIVATE)
    private val walletPrefs = app.getSharedPreferences("client_wallet", Context.MODE_PRIVATE)
    /**
     * Read once from the wallet preferences when the view model is created; a missing value
     * becomes an empty string.
     */
    var savedCoupon by mutableStateOf(walletPrefs.getString("coupon_code", "").orEmpty())
        private set
    /**
     * Each appearance override defaults to "system" when nothing is stored; the update setters
     * below are the only writers and they normalize the value first.
     */
    var darkModeOverride by mutableStateOf(appearancePrefs.getString("dark_mode_override", "system") ?: "system")
        private set
    var themePresetOverride by mutableStateOf(appearancePrefs.getString("theme_preset_override", "system") ?: "system")
        private set
    var densityOverride by mutableStateOf(appearancePrefs.getString("density_override", "system") ?: "system")
        private set
    var shapeStyleOverride by mutableStateOf(appearancePrefs.getString("shape_style_override", "system") ?: "system")
        private set
    var sizeScaleOverride by mutableStateOf(appearancePrefs.getString("size_scale_override", "system") ?: "system")
        private set
    var passkeys by mutableStateOf<List<PasskeyInfo>>(emptyList())
        internal set
    /**
     * Empty lists with true until loadBookingConfig succeeds.
     */
    var bookingConfig by mutableStateOf(BookingConfig(emptyList(), emptyList(), emptyList(), true))
        private set
    /**
     * Has a public setter; after a type is chosen it holds a token such as "any:sedan4" or
     * "any:minivan7".
     */
    var selectedVehicleValue by mutableStateOf("")
    var selectedClassValue by mutableStateOf("")
        private set
    var selectedVehicleTypeValue by mutableStateOf("")
        internal set
    var availableVehicles by mutableStateOf<List<AvailableVehicle>>(emptyList())
        private set
    var pickup by mutableStateOf<Place?>(null)
    var pickupLabel by mutableStateOf("")
    var destination by mutableStateOf<Place?>(null)
    var route by mutableStateOf<RouteQuote?>(null)
        internal set
    var routeError by mutableStateOf<String?>(null)
        private set
    var completedRatingPrompt by mutableStateOf<Booking?>(null)
        internal set
    var completedTripAnimation by mutableStateOf<Booking?>(null)
        private set
    /** Session token shared by place lookups. */
    val placesSession: String = java.util.UUID.randomUUID().toString().replace("-", "")
    private val noticePrefs = app.getSharedPreferences("client_seen_notifications", Context.MODE_PRIVATE)
    /**
     * A mutable copy is needed because applySync uses add() to detect first sightings; when the
     * preferences give null, an empty linked set is used.
     */
    private val shownNoticeIds: MutableSet<String> =
        noticePrefs.getStringSet("ids", emptySet())?.toMutableSet() ?: linkedSetOf()

    init {
        viewModelScope.launch {
            bootstrap()
        }
    }

    // Loads the configuration first; a failing sync afterwards only marks the client offline.
    private suspend fun bootstrap() {
        // bootstrap can also run after construction, so it sets the flag itself rather than
        // relying on the initial value.
        loading = true
        try {
            // If config throws, the outer catch shows a "network" error, and no sync or push
            // registration is attempted.
            settings = api.config()
            // Runs with the config's Firebase values before sync; it is called again below because
            // applySync replaces settings.
            ensureFirebase()
            try {
                applySync(api.sync())
                ensureFirebase()
                // Runs only after a successful sync, so a device token is registered only for a
                // session that synced.
                registerPush()
            } catch (e: Throwable) {
                syncOnline = false
            }
        } catch (e: Throwable) {
            syncOnline = false
            error = displayError(e, "network")
        }
        loading = false
    }

    /**
     * Uses the "generic" error key, so a non-API failure shows the configured generic text.
     */
    fun login(email: String, password: String): Job = viewModelScope.launch {
        busy {
            loginRequest(email, password)
        }
    }

    fun register(name: String, email: String, phone: String, password: String, inviteCode: String = ""): Job =
        viewModelScope.launch {
            busy {
                // Pending verification leaves user unchanged; verifyRegistration sets it afterwards.
                registerAccount(name, email, phone, password, inviteCode)
            }
        }

    fun verifyRegistration(code: String): Job = viewModelScope.launch {
        busy {
            verifyRegistrationAndRegisterPush(code)
        }
    }

    fun resendVerification(): Job = viewModelScope.launch {
        busy {
            resendPendingVerification()
        }
    }

    fun resendCurrentVerification(): Job = viewModelScope.launch {
        busy {
            resendCurrentVerificationMessage()
        }
    }

    /**
     * Runs outside busy, so loading and error are left as they are.
     */
    fun cancelVerification(): Job = viewModelScope.launch {
        // A failed logout is ignored; the local state is cleared either way.
        runCatching { api.logout() }
        pendingVerification = null
        user = null
        message = null
    }

    fun passkeyLogin(activity: Activity): Job = viewModelScope.launch {
        busy("passkey") {
            passkeyLoginRequest(activity)
        }
    }

    fun createPasskey(activity: Activity, label: String = "This device"): Job = viewModelScope.launch {
        busy("passkey") {
            createPasskeyAndNotify(activity, label)
        }
    }

    fun loadPasskeys(): Job = viewModelScope.launch {
        // Errors while loading the passkey list are silently ignored.
        try {
            passkeys = api.passkeys()
        } catch (e: Throwable) {
        }
    }

    fun removePasskey(id: String): Job = viewModelScope.launch {
        busy {
            removePasskeyAndReload(id)
        }
    }

    /**
     * The checks run in a fixed order and stop at the first failure; for example, new "abc" with
     * confirm "abd" reports only the 8-character rule.
     */
    fun changePassword(
        currentPassword: String,
        newPassword: String,
        confirmPassword: String,
        onDone: () -> Unit = {}
    ) = viewModelScope.launch {
        busy("password_change") {
            // With no signed-in user the action ends quietly, with no error.
            user ?: return@busy
            if (newPassword.length < 8) {
                error = msg("error_password_min8")
                return@busy
            }
            if (newPassword != confirmPassword) {
                error = msg("error_passwords_differ")
                return@busy
            }
            if (newPassword == currentPassword) {
                error = msg("error_password_same")
                return@busy
            }
            changePasswordAndNotify(currentPassword, newPassword, confirmPassword, onDone)
        }
    }

    fun requestPasswordReset(identifier: String, onReady: (PasswordResetRequest) -> Unit) = viewModelScope.launch {
        busy("password_reset") {
            requestPasswordResetAndDeliver(identifier, onReady)
        }
    }

    fun finishPasswordReset(requestId: String, code: String, newPassword: String, onDone: () -> Unit = {}) = viewModelScope.launch {
        busy("password_reset") {
            // If this throws, busy shows the error, and both the success message and onDone are
            // skipped.
            api.forgotPasswordFinish(requestId, code, newPassword)
            message = "Password reset. Sign in with your new password."
            onDone()
        }
    }

    fun logout() = viewModelScope.launch { busy { logoutRequest() } }

    /**
     * Runs outside busy: loading is untouched, and a failure sets no error text unless it triggers
     * the verification gate.
     */
    fun refresh() = viewModelScope.launch {
        try {
            applySync(api.sync())
            // Live drivers are requested only when the setting allows them; a failure here, after
            // a successful sync, still marks the client offline.
            if (!settings.showLiveDriversOnMap) drivers = emptyList() else drivers = api.liveDrivers()
        } catch (e: Throwable) {
            syncOnline = false
            // The gate's Boolean result is not used; any other failure only leaves syncOnline
            // false.
            handleEmailVerificationGate(e)
        }
    }

    /**
     * Each call starts its own endless loop, which ends only when viewModelScope is cancelled.
     */
    fun startPolling() = viewModelScope.launch {
        while (true) {
            // refresh launches a separate coroutine, so the delay starts without waiting for that
            // sync to finish.
            if (user != null) refresh()
            else runCatching { api.config() }.onSuccess { settings = it; ensureFirebase() }
            // The interval is clamped to 5–60 seconds: liveSyncSeconds 2 waits 5 s, 30 waits 30 s
            // and 120 waits 60 s. It is read from the settings current at this moment.
            delay(settings.liveSyncSeconds.coerceIn(5, 60).toDuration(DurationUnit.SECONDS))
        }
    }

    fun loadBookingConfig() = viewModelScope.launch {
        try {
            bookingConfig = api.bookingConfig()
        } catch (e: Throwable) {
            // Sets the raw exception message, not displayError's text, so it can be null.
            error = e.message
        }
    }

    fun reportActiveLocation(lat: Double, lng: Double, accuracy: Float) = viewModelScope.launch {
        // Does nothing when client location is disabled; a failed report is ignored.
        if (!settings.clientLocationEnabled) return@launch
        runCatching { api.reportClientLocation(lat, lng, accuracy, "client_app_active") }
    }

    /**
     * An inclusive box test: (34.70, 33.02) passes, while (35.90, 33.02) fails on latitude and
     * (34.70, 35.20) fails on longitude.
     */
    internal fun validCyprusPoint(point: LatLng): Boolean =
        point.latitude in 34.2..35.85 && point.longitude in 31.9..35.1

    // Configured error text for the key, with a plain English fallback.
    private fun msg(key: String): String = settings.errorText(key, when (key) {
        "error_password_min8" -> "The new password must be at least 8 characters."
        "error_passwords_differ" -> "The new passwords do not match."
        "error_password_same" -> "The new password must differ from the current password."
        else -> "Something went wrong. Please try again."
    })

    // Falls back to a coordinate label when reverse geocoding fails for any reason.
    internal suspend fun reverseOrCoordinateFallback(lat: Double, lng: Double, label: String): Place {
        // An invalid point throws before any network call, and busy shows the message.
        val point = LatLng(lat, lng).takeIf { validCyprusPoint(it) }
            ?: throw ApiException("Choose a location in Cyprus.")
        // Fallback example: label "Pickup" at 34.707123, 33.012345 gives "Pickup (34.70712,
        // 33.01234)". Locale.US keeps the decimal point, and the blank id makes routeWithRecovery
        // skip a placeDetails lookup for this place.
        return try {
            api.reverse(lat, lng)
        } catch (_: Throwable) {
            Place(
                id = "",
                label = "$label (${String.format(Locale.US, "%.5f", lat)}, ${String.format(Locale.US, "%.5f", lng)})",
                point = point
            )
        }
    }

    fun useCurrentLocation(onDone: () -> Unit = {}) = viewModelScope.launch {
        busy("maps") {
            useCurrentLocationAndRecalc(onDone)
        }
    }

    /**
     * A point outside the box gives a message, not an error. Either way the route is cleared but
     * not recalculated here.
     */
    fun mapTap(point: LatLng, forPickup: Boolean) = viewModelScope.launch {
        busy("maps") {
            if (!validCyprusPoint(point)) {
                message = "Choose a location inside Cyprus."
                return@busy
            }
            val place = reverseOrCoordinateFallback(point.latitude, point.longitude, if (forPickup) "Pickup" else "Destination")
            if (forPickup) {
                pickup = place
                // Only the pickup keeps a separate label, which stays in step with the chosen
                // place.
                pickupLabel = place.label
                message = "Pickup: ${place.label}"
            } else {
                destination = place
                message = "Destination: ${place.label}"
            }
            route = null
            routeError = null
        }
    }

    /**
     * Runs outside busy, so failures reach the caller; every lookup shares placesSession.
     */
    suspend fun searchPlaces(q: String): List<PlaceSuggestion> =
        api.autocomplete(q, placesSession)

    fun selectSuggestion(s: PlaceSuggestion, forPickup: Boolean, onDone: () -> Unit = {}) = viewModelScope.launch {
        busy("maps") {
            selectSuggestionAndRecalc(s, forPickup, onDone)
        }
    }

    /**
     * A blank argument falls back to selectedVehicleValue, and the tests ignore case. Both blank
     * gives "sedan4"; a blank type with vehicle "any:minivan7" matches "Minivan" and gives
     * "minivan7"; anything unmatched gives "sedan4".
     */
    internal fun resolvedVehicleType(vehicleType: String = selectedVehicleTypeValue): String = when {
        vehicleType.ifBlank { selectedVehicleValue }.equals("minivan7", true) -> "minivan7"
        vehicleType.ifBlank { selectedVehicleValue }.contains("7 Seater", true) -> "minivan7"
        vehicleType.ifBlank { selectedVehicleValue }.contains("Minivan", true) -> "minivan7"
        else -> "sedan4"
    }

    /**
     * Maps the resolved family to the generic vehicle token used as the route token and the stored
     * vehicle selection.
     */
    internal fun vehicleTokenForType(vehicleType: String = selectedVehicleTypeValue): String =
        if (resolvedVehicleType(vehicleType) == "minivan7") "any:minivan7" else "any:sedan4"

    /**
     * Changing class clears type and vehicle, so recalcDiscovery lists no vehicles until a type is
     * chosen again.
     */
    fun selectTaxiClass(className: String) {
        selectedClassValue = className
        selectedVehicleTypeValue = ""
        selectedVehicleValue = ""
        availableVehicles = emptyList()
    }

    /**
     * Uses the same matching as resolvedVehicleType but with no fallback, so an unmatched or blank
     * input is stored as "sedan4"; the token is then derived from that stored value.
     */
    fun selectVehicleType(vehicleType: String) {
        selectedVehicleTypeValue = when {
            vehicleType.equals("minivan7", true) -> "minivan7"
            vehicleType.contains("7 Seater", true) -> "minivan7"
            vehicleType.contains("Minivan", true) -> "minivan7"
            else -> "sedan4"
        }
        selectedVehicleValue = vehicleTokenForType()
        availableVehicles = emptyList()
    }

    /**
     * Keeps the chosen class, pickup, destination and route.
     */
    fun clearVehicleSelection() {
        selectedVehicleTypeValue = ""
        selectedVehicleValue = ""
        availableVehicles = emptyList()
    }

    /**
     * Clears only the vehicle list; route and routeError are left as they are. When a type is
     * chosen, the vehicle token is derived again from it.
     */
    fun clearRouteOnly() {
        availableVehicles = emptyList()
        if (selectedVehicleTypeValue.isNotBlank()) selectedVehicleValue = vehicleTokenForType()
    }

    fun resetBookingOptionsKeepLocations() {
        selectedClassValue = ""
        selectedVehicleTypeValue = ""
        selectedVehicleValue = ""
        availableVehicles = emptyList()
    }

    /**
     * Also used by applySync when a trip completes, so the next booking starts from empty places.
     */
    fun resetBookingFlow() {
        resetBookingOptionsKeepLocations()
        pickup = null
        destination = null
        route = null
        routeError = null
    }

    /**
     * Up to three attempts. The first is the normal route call. Only an ApiException whose message
     * matches one of the address phrases leads to a coordinate-based retry; any other failure
     * propagates. If that retry also fails, the places are refreshed and coordinates are tried
     * once more, and that last failure propagates.
     */
    internal suspend fun routeWithRecovery(
        token: String,
        a: Place,
        b: Place,
        serviceTier: String,
        resolvedType: String
    ): RouteQuote {
        return try {
            api.route(token, a, b, serviceTier, resolvedType)
        } catch (e: ApiException) {
            val msg = e.message.orEmpty()
            val needsRecovery = msg.contains("resolve one of the selected addresses", ignoreCase = true) ||
                msg.contains("selected address", ignoreCase = true) ||
                msg.contains("map position", ignoreCase = true)
            if (!needsRecovery) throw e
            try {
                return api.routeByCoordinates(token, a, b, serviceTier, resolvedType)
            } catch (_: Throwable) {
                // Final recovery: refresh both places from their place details.
                val ra = runCatching { if (a.id.isBlank()) a else api.placeDetails(a.id) }.getOrElse { a }
                val rb = runCatching { if (b.id.isBlank()) b else api.placeDetails(b.id) }.getOrElse { b }
                // Refreshed places with valid points replace the view model's pickup and
                // destination, so the UI shows the corrected places.
                if (validCyprusPoint(ra.point)) pickup = ra
                if (validCyprusPoint(rb.point)) destination = rb
                // Uses the current state, which holds the refreshed place only if its point was
                // valid.
                return api.routeByCoordinates(token, pickup ?: a, destination ?: b, serviceTier, resolvedType)
            }
        }
    }

    // Recomputes the route quote and the available vehicles for the current pickup and destination.
    internal suspend fun recalcDiscovery(timing: String = "now") {
        // Everything is cleared before the checks, so any early return leaves no route and no
        // vehicles. A missing pickup or destination returns without a routeError.
        availableVehicles = emptyList()
        route = null
        routeError = null
        val pickupPlace = pickup ?: return
        val destinationPlace = destination ?: return
        if (!validCyprusPoint(pickupPlace.point) || !validCyprusPoint(destinationPlace.point)) {
            routeError = "Pickup or destination does not contain a valid Cyprus map position. Choose it again on the map."
            return
        }
        // Example: with no class and no type, the quote uses "Economy Class", family "sedan4" and
        // token "any:sedan4"; with type "minivan7" the token is "any:minivan7".
        val tier = selectedClassValue.ifBlank { "Economy Class" }
        val vehicleFamily = if (selectedVehicleTypeValue.isBlank()) "sedan4" else resolvedVehicleType()
        val vehicleToken = vehicleTokenForType(vehicleFamily)
        // The stored vehicle is overwritten only once a type is chosen, so a blank selection stays
        // blank.
        if (selectedVehicleTypeValue.isNotBlank()) selectedVehicleValue = vehicleToken

        // runCatching also catches cancellation, which is why the failure handler below rethrows
        // it.
        val routeResult = runCatching {
            routeWithRecovery(vehicleToken, pickupPlace, destinationPlace, tier, vehicleFamily)
        }
        routeResult.onFailure {
            // A cancelled lookup is no route failure: it ends here and records nothing.
            if (it is CancellationException) throw it
            // A failure with a blank message gets the fallback text; route stays null.
            routeError = it.message.orEmpty().ifBlank { "Route and fare will be calculated again before payment." }
        }
        route = routeResult.getOrNull()

        // The route quote is computed even without a class or type, but vehicles are listed only
        // when both are chosen.
        if (selectedClassValue.isBlank() || selectedVehicleTypeValue.isBlank()) return

        val vehicles = runCatching {
            // Reads pickup from state, because routeWithRecovery may have replaced it with a
            // refreshed place.
            api.availableVehicles(selectedClassValue, vehicleFamily, pickup ?: pickupPlace, timing)
        }.getOrDefault(emptyList())
        availableVehicles = vehicles
    }

    // Scales the photo down to at most 1400 px on its longest side and returns it as a JPEG data URI.
    internal fun identityPhotoData(uri: Uri?) = if (uri == null) "" else (getApplication<Application>().contentResolver.openInputStream(uri)?.use { stream ->
        val source = BitmapFactory.decodeStream(stream) ?: throw ApiException("Unable to read that identity photo.")
        // Kept at least 1 so the ratio never divides by zero. For example, 4000×3000 gives ratio
        // 0.35 and a 1400×1050 result, while 1200×800 is left unscaled.
        val longest = maxOf(source.width, source.height).coerceAtLeast(1)
        val scaled = if (longest > 1400) {
            val ratio = 1400f / longest
            Bitmap.createScaledBitmap(source, (source.width * ratio).toInt().coerceAtLeast(1), (source.height * ratio).toInt().coerceAtLeast(1), true)
        } else source
        // Compressed at JPEG quality 88; the size limit below is applied to these compressed
        // bytes, not to the source file.
        val bytes = ByteArrayOutputStream().use { out -> scaled.compress(Bitmap.CompressFormat.JPEG, 88, out); out.toByteArray() }
        if (bytes.size > 4800000) throw ApiException("Identity photo is too large. Choose a smaller image.")
        "data:image/jpeg;base64," + Base64.encodeToString(bytes, Base64.NO_WRAP)
    } ?: throw ApiException("Unable to read that identity photo."))

    /**
     * All three photos are encoded before the request, and a null Uri is sent as an empty string.
     * If encoding, the request or sync throws, onDone is skipped.
     */
    fun submitIdentity(legalName: String, type: String, front: Uri?, back: Uri?, selfie: Uri?, onDone: () -> Unit = {}) = viewModelScope.launch { busy { submitIdentityAndSync(front, back, selfie, legalName, type, onDone) } }
    /**
     * Runs in busy with the generic error key; whatever rating the helper sends is not checked
     * here.
     */
    fun submitRating(reference: String, stars: Int, tripStars: Int, comment: String) = viewModelScope.launch { busy { submitRatingAndSync(reference, stars, tripStars, comment) } }
    fun dismissCompletedRatingPrompt() { completedRatingPrompt = null }

    /**
     * The local notice is marked read only after the server accepts the change; a failure leaves
     * it unread, with no error.
     */
    fun markNotice(n: Notice) = viewModelScope.launch {
        runCatching { api.markNotification(n.id) }
            .onSuccess {
                runCatching {
                    notices = notices.map { current -> if (current.id == n.id) current.copy(read = true) else current }
                }
            }
    }

    // Marks unread notices as read locally first, then reloads everything if the server rejects any of them.
    fun markAllNotices() = viewModelScope.launch {
        // The ids are collected before the local update, which would otherwise hide which notices
        // were unread.
        val unread = notices.filterNot { it.read }.map { it.id }
        if (unread.isEmpty()) return@launch
        notices = notices.map { if (it.read) it else it.copy(read = true) }
        // forEach stops at the first failure, so earlier notices stay marked on the server;
        // refresh then restores the server's view, and the error is shown.
        runCatching { unread.forEach { api.markNotification(it) } }
            .onFailure { refresh(); error = displayError(it, "notifications") }
    }

    fun setNotifications(enabled: Boolean) = viewModelScope.launch { busy { setNotificationsAndRefresh(enabled) } }
    fun updateProfile(name: String, email: String, phone: String) = viewModelScope.launch { busy { updateProfileAndRefresh(name, email, phone) } }

    // The profile photo, account hub, support chat, trip cancellation and driver report actions,
    // and the appearance override setters.
    fun saveProfilePhoto(uri: Uri) = viewModelScope.launch {
        // Runs in busy with the generic key, so a refused upload shows as error.
        busy { saveProfilePhotoRequest(uri) }
    }

    fun deleteProfilePhoto() = viewModelScope.launch {
        busy { deleteProfilePhotoRequest() }
    }

    fun deleteAddress(id: String) = viewModelScope.launch { busy { deleteAddressRequest(id) } }
    fun deleteCard(id: String) = viewModelScope.launch { busy { deleteCardRequest(id) } }
    fun requestWalletTopup(amount: Double) = viewModelScope.launch { busy { requestWalletTopupAndSync(amount) } }

    /** Runs [action] (saveAddress, saveCard, setDefaultCard) as the actions above run, so that a refusal shows as the error. */
    fun perform(action: suspend ClientViewModel.() -> Unit) = viewModelScope.launch { busy { action() } }

    /**
     * Example: with the setting allowed, "dark" is kept, while "sepia" becomes "system"; when
     * disallowed, any value becomes "system". The androidx edit call writes asynchronously.
     */
    fun updateDarkModeOverride(mode: String) {
        val normalized = if (settings.allowUserDarkMode && mode in darkModes) mode else "system"
        darkModeOverride = normalized
        appearancePrefs.edit { putString("dark_mode_override", normalized) }
    }

    fun updateThemePresetOverride(preset: String) {
        val normalized = if (settings.allowUserThemePreset && preset in themePresets) preset else "system"
        themePresetOverride = normalized
        appearancePrefs.edit { putString("theme_preset_override", normalized) }
    }

    fun updateDensityOverride(value: String) {
        val normalized = if (settings.allowUserDensity && value in densities) value else "system"
        densityOverride = normalized
        appearancePrefs.edit { putString("density_override", normalized) }
    }

    fun updateShapeStyleOverride(value: String) {
        val normalized = if (settings.allowUserShapeStyle && value in shapeStyles) value else "system"
        shapeStyleOverride = normalized
        appearancePrefs.edit { putString("shape_style_override", normalized) }
    }

    fun updateSizeScaleOverride(value: String) {
        val normalized = if (settings.allowUserSizeScale && value in sizeScales) value else "system"
        sizeScaleOverride = normalized
        appearancePrefs.edit { putString("size_scale_override", normalized) }
    }

    /**
     * applySync resets an override to "system" whenever the server withdraws the matching
     * permission.
     */
    companion object {
        // The values each appearance override takes besides "system"; the Account section offers these.
        val darkModes = listOf("light", "dark")
        val themePresets = listOf("taxi_signature", "taxi_classic", "cyprus_sunset", "executive_gold", "coastal_blue", "graphite", "midnight_blue", "mediterranean_teal", "emerald_night", "royal_purple", "pearl_white", "neon_city")
        val densities = listOf("comfortable", "compact", "spacious")
        val shapeStyles = listOf("balanced", "curvy", "wavy", "capsule", "squircle")
        val sizeScales = listOf("small", "standard", "large", "extra_large")
    }

    /**
     * Makes no request when the help-center chat is disabled; failures show under the "chat" key.
     */
    fun loadSupport() = viewModelScope.launch {
        if (!settings.helpCenterChatEnabled) return@launch
        runCatching {
            support = api.supportSync()
        }.onFailure { e ->
            error = displayError(e, "chat")
        }
    }

    /**
     * A null Uri gives two empty strings, which sendSupport and reportDriver pass on as they are.
     * The whole file is read before the size check, which allows up to 5,800,000 bytes. The MIME
     * type defaults to image/jpeg, and the file name is the last path segment, cut after its final
     * slash to at most 100 characters, or "proof".
     */
    internal fun evidenceData(uri: Uri?): Pair<String, String> {
        if (uri == null) return "" to ""
        val app = getApplication<Application>()
        val bytes = app.contentResolver.openInputStream(uri)?.use { it.readBytes() }
            ?: throw ApiException("Unable to read attachment.")
        if (bytes.size > 5_800_000) throw ApiException("Attachment must be smaller than 6 MB.")
        val mimeType = app.contentResolver.getType(uri) ?: "image/jpeg"
        val fileName = uri.lastPathSegment?.substringAfterLast('/')?.take(100) ?: "proof"
        val dataUrl = "data:$mimeType;base64,${Base64.encodeToString(bytes, Base64.NO_WRAP)}"
        return dataUrl to fileName
    }

    fun sendSupport(messageText: String, attachment: Uri? = null) = viewModelScope.launch {
        // Reading the attachment runs inside busy, so an unreadable or oversized file shows its
        // ApiException text as the error.
        busy(errorKey = "chat") {
            val (data, name) = evidenceData(attachment)
            support = api.supportSend(messageText, data, name)
        }
    }

    fun reportDriver(reference: String, mode: String, description: String, attachment: Uri? = null, onDone: () -> Unit = {}) = viewModelScope.launch {
        busy {
            // If the report request throws, the callback is skipped, so it runs only after the
            // report succeeds.
            reportDriverAndNotify(attachment, reference, mode, description, onDone)
        }
    }

    // Books the chosen places with the account's phone, the chosen class and what the Book section
    // collects (by default: now, one passenger, cash). The blank type falls back to the chosen one (the
    // sedan if none) in createBookingAndNotify, and a blank vehicle to that type's token.
    fun createBooking(vehicle: String = "", date: String = "", time: String = "", passengers: Int = 1, bags: Int = 0, notes: String = "",
                      payment: String = "cash", paymentCardId: String? = null, serviceType: String = "Taxi") = viewModelScope.launch {
        busy {
            // The class falls back to "Economy Class", and the phone to an empty string when
            // signed out; the success message shows the value the helper passes to the callback.
            createBookingAndNotify("", vehicle, selectedClassValue.ifBlank { "Economy Class" }, "", user?.phone.orEmpty(), date, time, passengers, bags, notes, payment, paymentCardId, serviceType) {
                message = "Booking $it received. It is in Rides."
            }
        }
    }

    fun cancelTrip(reference: String) = viewModelScope.launch {
        busy {
            cancelTripAndSync(reference)
        }
    }

    fun dismissCompletedTripAnimation() { completedTripAnimation = null }

    fun sendChat(ref: String, msg: String) = viewModelScope.launch {
        // Failures use the "chat" error key.
        busy(errorKey = "chat") { sendChatAndRefresh(ref, msg) }
    }

    fun clearError() {
        error = null
    }

    fun clearMessage() {
        message = null
    }

    /**
     * Marks the client online and stamps lastSyncAt before replacing any state. The previous
     * statuses must be captured before bookings is replaced, because the completion checks compare
     * against them.
     */
    internal fun applySync(s: ClientSync) {
        syncOnline = true
        lastSyncAt = java.text.SimpleDateFormat("dd MMM yyyy HH:mm:ss", Locale.getDefault()).format(java.util.Date())
        val previousBookingStatuses = bookings.associateBy { it.reference }
        user = s.user; settings = s.settings
        // A server that withdraws a permission resets the stored override, so the preference file
        // changes too.
        if (!s.settings.allowUserDarkMode && darkModeOverride != "system") updateDarkModeOverride("system")
        if (!s.settings.allowUserThemePreset && themePresetOverride != "system") updateThemePresetOverride("system")
        if (!s.settings.allowUserDensity && densityOverride != "system") updateDensityOverride("system")
        if (!s.settings.allowUserShapeStyle && shapeStyleOverride != "system") updateShapeStyleOverride("system")
        if (!s.settings.allowUserSizeScale && sizeScaleOverride != "system") updateSizeScaleOverride("system")
        bookings = s.bookings
        // With no earlier bookings this counts as the first sync, and no completion animation is
        // raised.
        val firstSync = previousBookingStatuses.isEmpty()
        // Example: booking R1 was "accepted" last sync and is "completed" now, so it starts the
        // animation and resets the booking flow. Only the first such booking is used.
        val completedAfterPreviousView = if (firstSync) null else s.bookings.firstOrNull { booking ->
            booking.status == "completed" &&
                previousBookingStatuses[booking.reference]?.status != "completed"
        }
        completedAfterPreviousView?.let {
            completedTripAnimation = it
            resetBookingFlow()
        }
        // A new prompt is chosen only while none is showing. A booking missing from the previous
        // sync also qualifies, because its old status is null rather than "completed".
        if (s.settings.clientCompletionRatingPromptEnabled &&
            completedRatingPrompt == null &&
            previousBookingStatuses.isNotEmpty()
        ) {
            completedRatingPrompt = s.bookings.firstOrNull { booking ->
                booking.status == "completed" && booking.driverName.isNotBlank() &&
                    booking.clientRating == null && previousBookingStatuses[booking.reference]?.status != "completed"
            }
        }
        notices = s.notifications; hub = s.hub; support = s.support
        // Each unread notice is shown once; shown ids are kept in the preferences.
        val newNotices = s.notifications.filter {
            // add() returns false for ids already shown, so one call both records and selects;
            // read notices are never recorded.
            !it.read && shownNoticeIds.add(it.id)
        }
        if (newNotices.isNotEmpty()) {
            // At most 500 ids are written back, but the in-memory set is not trimmed.
            noticePrefs.edit()
                .putStringSet("ids", shownNoticeIds.toList().takeLast(500).toSet())
                .apply()
        }
        // The notice id's hash is the Android notification id, so a notice shown again replaces
        // its own entry.
        newNotices.forEach { NotificationHelper.show(getApplication<Application>(), it.title, it.body, it.source, it.id.hashCode()) }
    }

    /**
     * Does nothing unless all four Firebase values are set.
     */
    private fun ensureFirebase() {
        val app = getApplication<Application>()
        val appId = settings.firebaseClientAppId
        if (appId.isBlank() || settings.firebaseApiKey.isBlank() || settings.firebaseProjectId.isBlank() ||
            settings.firebaseSenderId.isBlank()
        ) return
        val existing = runCatching { FirebaseApp.getInstance() }.getOrNull()
        if (existing != null) {
            // Only the app id and project id are compared, so a changed API key or sender id alone
            // does not reinitialize the default app.
            val sameProject = existing.options.applicationId == appId &&
                existing.options.projectId == settings.firebaseProjectId
            if (sameProject) return
            // The old default app is deleted so that initializeApp can create a new default one;
            // failures in either step are swallowed.
            runCatching { existing.delete() }
        }
        runCatching {
            FirebaseApp.initializeApp(
                app,
                FirebaseOptions.Builder()
                    .setApplicationId(appId)
                    .setApiKey(settings.firebaseApiKey)
                    .setProjectId(settings.firebaseProjectId)
                    .setGcmSenderId(settings.firebaseSenderId)
                    .build()
            )
        }
    }

    /**
     * Returns when no default Firebase app exists. Token and registration failures are swallowed,
     * so this never throws except on cancellation.
     */
    internal suspend fun registerPush() {
        if (runCatching { FirebaseApp.getInstance() }.isFailure) return
        runCatching {
            val t = awaitToken(Firebase.messaging.token)
            if (t.isNotBlank()) api.registerDeviceToken(t)
        }
    }

    // Suspends until the task completes, then gives its result or throws its failure.
    private suspend fun awaitToken(task: Task<String>): String = suspendCancellableCoroutine { cont ->
        task.addOnSuccessListener { if (cont.isActive) cont.resume(it) }
            .addOnFailureListener { if (cont.isActive) cont.resumeWithException(it) }
    }

    /**
     * Returns true only for a signed-in user whose error text mentions an email code. It then
     * moves that user into pendingVerification and clears user, error and message; with user null,
     * startPolling switches to config-only polling.
     */
    private fun handleEmailVerificationGate(e: Throwable): Boolean {
        val raw = e.message ?: ""
        val requiresCode = raw.contains("6-digit code", ignoreCase = true) ||
            raw.contains("verify your email", ignoreCase = true) ||
            raw.contains("verification before use", ignoreCase = true)
        val current = user ?: return false
        if (!requiresCode) return false
        pendingVerification = RegistrationResult(
            verificationRequired = true,
            clientId = current.id,
            email = current.email,
            message = raw.ifBlank { "Enter the 6-digit code sent to your email." },
        )
        user = null
        error = null
        message = null
        return true
    }

    /**
     * Example: an ApiException "Card declined" is shown as it is, while an IOException "timeout"
     * with key "network" yields settings.errorText("network", "timeout").
     */
    private fun displayError(e: Throwable, key: String = "generic"): String {
        val raw = e.message ?: ""
        return if (e is ApiException && raw.isNotBlank()) raw else settings.errorText(key, raw.ifBlank { "Something went wrong. Please try again." })
    }

    /**
     * Every thrown Throwable is caught, and the finally block always clears loading, even when the
     * block returns early through return@busy.
     */
    private suspend fun busy(errorKey: String = "generic", block: suspend () -> Unit) {
        loading = true; error = null
        try { block() } catch (e: Throwable) {
            if (!handleEmailVerificationGate(e)) error = displayError(e, errorKey)
        }
        finally { loading = false }
    }
}
