package cy.com.taxi.limassol.client

import android.app.Application
import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import cy.com.taxi.limassol.shared.AppSettings
import cy.com.taxi.limassol.shared.AvailableVehicle
import cy.com.taxi.limassol.shared.Booking
import cy.com.taxi.limassol.shared.BookingConfig
import cy.com.taxi.limassol.shared.ClientApi
import cy.com.taxi.limassol.shared.ClientHub
import cy.com.taxi.limassol.shared.ClientUser
import cy.com.taxi.limassol.shared.DriverLocation
import cy.com.taxi.limassol.shared.Notice
import cy.com.taxi.limassol.shared.PasskeyInfo
import cy.com.taxi.limassol.shared.Place
import cy.com.taxi.limassol.shared.RegistrationResult
import cy.com.taxi.limassol.shared.RouteQuote
import cy.com.taxi.limassol.shared.SupportThread
import kotlinx.coroutines.launch

class ClientViewModel(app: Application) : AndroidViewModel(app) {
    private val api = ClientApi(app, "https://booking.example/")
    var settings by mutableStateOf(AppSettings())
        private set
    var user by mutableStateOf<ClientUser?>(null)
        internal set
    var loading by mutableStateOf(true)
        private set
    var syncOnline by mutableStateOf(false)
        private set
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
    var pendingVerification by mutableStateOf<RegistrationResult?>(null)
        internal set
    private val appearancePrefs = app.getSharedPreferences("client_appearance", Context.MODE_PRIVATE)
    private val walletPrefs = app.getSharedPreferences("client_wallet", Context.MODE_PRIVATE)
    /**
     * A missing coupon reads as the empty string, never null.
     */
    var savedCoupon by mutableStateOf(walletPrefs.getString("coupon_code", "").orEmpty())
        private set
    /**
     * Each appearance override falls back to "system" when nothing is stored.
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
    var bookingConfig by mutableStateOf(BookingConfig(emptyList(), emptyList(), emptyList(), true))
        private set
    var selectedVehicleValue by mutableStateOf("")
    var selectedClassValue by mutableStateOf("")
        private set
    var selectedVehicleTypeValue by mutableStateOf("")
        internal set
    var availableVehicles by mutableStateOf<List<AvailableVehicle>>(emptyList())
        private set
    var pickup by mutableStateOf<Place?>(null)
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
     * Copied so that later changes never touch the set instance returned by SharedPreferences; a
     * missing key yields an empty set.
     */
    private val shownNoticeIds: MutableSet<String> =
        noticePrefs.getStringSet("ids", emptySet())?.toMutableSet() ?: linkedSetOf()

    /**
     * Bootstrap runs once per ViewModel and stops with viewModelScope when the ViewModel is
     * cleared.
     */
    init {
        viewModelScope.launch {
            bootstrap()
        }
    }

    // Loads the configuration first; a failing sync afterwards only marks the client offline.
    private suspend fun bootstrap() {
        // Set again even though it starts true, so bootstrap keeps this flag correct on its own.
        loading = true
        try {
            settings = api.config()
            ensureFirebase()
            try {
                applySync(api.sync())
                // Setup runs a second time once the sync result is applied, so push registration
                // below always follows both setup calls.
                ensureFirebase()
                registerPush()
            } catch (e: Throwable) {
                // A failed sync leaves the loaded settings in place and sets no error, so the
                // screen still leaves the loading state.
                syncOnline = false
            }
        } catch (e: Throwable) {
            // Only a failed config fetch reaches here; sync and push registration are then skipped
            // and the failure is shown.
            syncOnline = false
            error = displayError(e, "network")
        }
        // Reached on every path, because both catch blocks take any Throwable, cancellation
        // included.
        loading = false
    }

}
