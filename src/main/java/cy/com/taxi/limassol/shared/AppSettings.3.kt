package cy.com.taxi.limassol.shared

// Read-only properties for the app's feature toggles, visual style settings and client and
// driver UI texts. Every property has a default so missing values fall back to it.
class AppSettings(
    /** Kill-switch for the CLIENT booking app. */
    val clientAppEnabled: Boolean = true,

    /** Kill-switch for the DRIVER app. */
    val driverAppEnabled: Boolean = true,

    /** Whether client self-sign-up is allowed. */
    val clientRegistrationEnabled: Boolean = true,

    /** Whether driver self-sign-up is allowed. */
    val driverRegistrationEnabled: Boolean = false,

    /** Driver sign-up mode; defaults to requiring approval. */
    val driverRegistrationMode: String = "approval_required",

    /** Master switch for all push / system notifications. */
    val notificationsEnabled: Boolean = true,

    /** Whether passkey sign-in is offered on the auth screens. */
    val passkeysEnabled: Boolean = true,

    /** Whether the "Forgot password?" option is offered. */
    val forgotPasswordEnabled: Boolean = true,

    /** Whether support chat is available. */
    val supportChatEnabled: Boolean = true,

    /** Whether chat is offered in the Help Center. */
    val helpCenterChatEnabled: Boolean = true,

    // ── Per-axis customization toggles ──

    /** Per-axis gate on the dark-mode setting. */
    val allowUserDarkMode: Boolean = true,

    /** Per-axis gate on the theme-preset setting. */
    val allowUserThemePreset: Boolean = true,

    /** Per-axis gate on the content-density setting. */
    val allowUserDensity: Boolean = true,

    /** Per-axis gate on the shape-style setting. */
    val allowUserShapeStyle: Boolean = true,

    /** Per-axis gate on the UI-size setting. */
    val allowUserSizeScale: Boolean = true,

    // ── Mobile-UI vocabulary ─────────────────
    /** Bottom-nav style. */
    val bottomNavStyle: String = "glass_bar",
    /** Card style. */
    val cardStyle: String = "glass",
    /** Surface style. */
    val surfaceStyle: String = "frosted",
    /** Density. */
    val contentDensity: String = "comfortable",
    /** Shape. */
    val shapeStyle: String = "squircle",
    /** Size scale. */
    val uiSize: String = "standard",
    /** Motion. */
    val motionStyle: String = "fluid",
    /** Wave intensity. */
    val waveIntensity: String = "soft",

    /** Global UI corner radius. */
    val cornerRadius: Int = 36,

    // ── Client scheduled-ride offer ──
    val clientScheduledOfferEnabled: Boolean = true,
    val clientScheduledOfferPercent: Int = 20,
    val clientScheduledOfferMaxEur: Double = 13.0,
    val clientScheduledOfferTitle: String = "20% off 1 Scheduled Ride",
    val clientScheduledOfferValidArea: String = "Limassol",
    val clientScheduledOfferExpiry: String = "2026-08-31 23:59",

    // ── Client Home — flag-gated sections ──
    val clientHomeLayout: String = "map_sheet",
    val clientSupportArticlesEnabled: Boolean = true,
    val clientSupportCasesEnabled: Boolean = true,
    val clientWalletInfoEnabled: Boolean = true,
    val clientBookingPriceRangeEnabled: Boolean = true,
    val clientPickupConfirmEnabled: Boolean = true,

    /** Intro text shown in the Help Center. */
    val helpCenterIntro: String = "Chat directly with RideCo Customer Support.",

    // ── Driver open queue and request alerts ──
    val openQueueEnabled: Boolean = true,
    val openQueueOnlineOnly: Boolean = false,
    val driverRequestAlertEnabled: Boolean = true,
    val driverRequestAlertSound: String = "bell_classic",
)
