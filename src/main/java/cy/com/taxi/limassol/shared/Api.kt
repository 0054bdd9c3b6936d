/*
 * Converts JSON objects and arrays from the server into the app's Kotlin model types, and decodes
 * encoded route polylines into LatLng lists. Almost every read goes through org.json opt*
 * accessors, so a missing key yields a default instead of an exception. The default is either a
 * literal written beside the key or an empty string or zero. parsePlace is the exception: it reads
 * with get* and can throw. Outer parsers call the private helpers for nested data: parseDriver
 * uses parseVehicles, parseWarnings and strings, and bookings uses chats, parseClientProfile
 * (which calls parseRatingSummary) and decodePolyline. No state is kept between calls, so the
 * functions can be called in any order.
 */
package cy.com.taxi.limassol.shared

import com.google.android.gms.maps.model.LatLng
import org.json.JSONArray
import org.json.JSONObject

/**
 * Builds a CredentialRequest from the two keys. A missing key gives an empty string, so callers
 * still get an object from an incomplete response.
 */
fun credentialRequest(j: JSONObject) = CredentialRequest(
    requestId = j.optString("request_id"),
    requestJson = j.optString("request_json")
)

/**
 * A null object gives AppSettings() with its own constructor defaults. A non-null object that
 * lacks a key gets the inline default written here. These are two separate sets of literals.
 * darkMode falls back to app_theme and only then to "system". So {"app_theme":"dark"} gives
 * darkMode "dark", while with neither key appTheme is "light" and darkMode is "system". Keys
 * read without a default, such as the support phone, firebase ids and passkey_rp_id, become empty
 * strings when missing.
 */
fun parseSettings(j: JSONObject?) = if (j == null) AppSettings() else AppSettings(
    clientAppEnabled = j.optBoolean("client_app_enabled", true),
    driverAppEnabled = j.optBoolean("driver_app_enabled", true),
    clientRegistrationEnabled = j.optBoolean("client_registration_enabled", true),
    driverRegistrationEnabled = j.optBoolean("driver_registration_enabled", false),
    driverRegistrationMode = j.optString("driver_registration_mode", "approval_required"),
    notificationsEnabled = j.optBoolean("app_notifications_enabled", true),
    passkeysEnabled = j.optBoolean("app_passkeys_enabled", true),
    forgotPasswordEnabled = j.optBoolean("app_forgot_password_enabled", true),
    supportChatEnabled = j.optBoolean("app_support_chat_enabled", true),
    helpCenterChatEnabled = j.optBoolean("app_help_center_chat_enabled", true),
    allowUserDarkMode = j.optBoolean("app_allow_user_dark_mode", true),
    allowUserThemePreset = j.optBoolean("app_allow_user_theme_preset", true),
    allowUserDensity = j.optBoolean("app_allow_user_density", true),
    allowUserShapeStyle = j.optBoolean("app_allow_user_shape_style", true),
    allowUserSizeScale = j.optBoolean("app_allow_user_size_scale", true),
    bottomNavStyle = j.optString("app_bottom_nav_style", "glass_bar"),
    cardStyle = j.optString("app_card_style", "glass"),
    surfaceStyle = j.optString("app_surface_style", "frosted"),
    contentDensity = j.optString("app_content_density", "comfortable"),
    shapeStyle = j.optString("app_shape_style", "squircle"),
    uiSize = j.optString("app_ui_size", "standard"),
    motionStyle = j.optString("app_motion_style", "fluid"),
    waveIntensity = j.optString("app_wave_intensity", "soft"),
    cornerRadius = j.optInt("app_corner_radius", 36),
    clientScheduledOfferEnabled = j.optBoolean("client_scheduled_offer_enabled", true),
    clientScheduledOfferPercent = j.optInt("client_scheduled_offer_percent", 20),
    clientScheduledOfferMaxEur = j.optDouble("client_scheduled_offer_max_eur", 13.0),
    clientScheduledOfferTitle = j.optString("client_scheduled_offer_title", "20% off 1 Scheduled Ride"),
    clientScheduledOfferValidArea = j.optString("client_scheduled_offer_valid_area", "Limassol"),
    clientScheduledOfferExpiry = j.optString("client_scheduled_offer_expiry", "2026-08-31 23:59"),
    clientHomeLayout = j.optString("client_home_layout", "map_sheet"),
    clientSupportArticlesEnabled = j.optBoolean("client_support_articles_enabled", true),
    clientSupportCasesEnabled = j.optBoolean("client_support_cases_enabled", true),
    clientWalletInfoEnabled = j.optBoolean("client_wallet_info_enabled", true),
    clientBookingPriceRangeEnabled = j.optBoolean("client_booking_price_range_enabled", true),
    clientPickupConfirmEnabled = j.optBoolean("client_pickup_confirm_enabled", true),
    helpCenterIntro = j.optString("app_help_center_intro", "Chat directly with CityRide Customer Support."),
    openQueueEnabled = j.optBoolean("driver_open_queue_enabled", true),
    openQueueOnlineOnly = j.optBoolean("driver_open_queue_online_only", false),
    driverRequestAlertEnabled = j.optBoolean("driver_request_alert_enabled", true),
    driverRequestAlertSound = j.optString("driver_request_alert_sound", "bell_classic"),
    clientCompletionRatingPromptEnabled = j.optBoolean("client_completion_rating_prompt_enabled", true),
    clientBookingPaymentStepEnabled = j.optBoolean("client_booking_payment_step_enabled", true),
    driverLocationEnabled = j.optBoolean("driver_location_tracking_enabled", true),
    clientLocationEnabled = j.optBoolean("client_location_tracking_enabled", true),
    clientAvailableVehiclesEnabled = j.optBoolean("client_available_vehicles_enabled", true),
    clientAvailableVehicleLimit = j.optInt("client_available_vehicle_limit", 5),
    dispatchFallbackEnabled = j.optBoolean("driver_dispatch_fallback_enabled", true),
    driverTaxiMeterEnabled = j.optBoolean("driver_taxi_meter_enabled", true),
    driverTaxiMeterWaitingPerHour = j.optDouble("driver_taxi_meter_waiting_per_hour", 35.0),
    supportStatusOnline = j.optBoolean("support_status_online", true),
    supportStatusMessage = j.optString("support_status_message", "Our CityRide Customer Support team is online."),
    clientCancelFreeSeconds = j.optInt("client_cancel_free_seconds", 120),
    clientCancelFee = j.optDouble("client_cancel_fee", 5.0),
    clientLocationHistoryEnabled = j.optBoolean("client_location_history_enabled", true),
    clientRideHistoryEnabled = j.optBoolean("client_feature_ride_history", true),
    clientAddressesEnabled = j.optBoolean("client_feature_addresses", true),
    clientCardsEnabled = j.optBoolean("client_feature_cards", true),
    clientWalletEnabled = j.optBoolean("client_feature_wallet", true),
    clientIdentityEnabled = j.optBoolean("client_feature_identity", true),
    clientIdentityGuideTitle = j.optString("client_identity_guide_title", "Verify your identity"),
    clientIdentityGuideBody = j.optString("client_identity_guide_body", "Identity verification helps keep CityRide safe."),
    clientIdentitySafetyText = j.optString("client_identity_safety_text", "Your identity photos are reviewed manually by authorized CityRide staff."),
    clientIdentityStartLabel = j.optString("client_identity_start_label", "Start Identity Verification"),
    clientIdentityRequireFront = j.optBoolean("client_identity_require_front", true),
    clientIdentityRequireBack = j.optBoolean("client_identity_require_back", true),
    clientIdentityRequireSelfie = j.optBoolean("client_identity_require_selfie", true),
    clientPaymentsEnabled = j.optBoolean("client_feature_payments", true),
    clientPaymentWalletEnabled = j.optBoolean("client_payment_wallet_enabled", true),
    clientPaymentCashEnabled = j.optBoolean("client_payment_cash_enabled", true),
    clientPaymentCardEnabled = j.optBoolean("client_payment_card_enabled", true),
    clientServiceTaxiEnabled = j.optBoolean("client_service_taxi_enabled", true),
    clientServicePackageEnabled = j.optBoolean("client_service_package_enabled", true),
    clientServiceFoodEnabled = j.optBoolean("client_service_food_enabled", true),
    clientFeedbackEnabled = j.optBoolean("client_feature_feedback", true),
    clientInviteEnabled = j.optBoolean("client_feature_invite", true),
    driverPassengerProfilePlusEnabled = j.optBoolean("driver_feature_passenger_profile_plus", true),
    driverPlannerEnabled = j.optBoolean("driver_feature_planner", true),
    driverMorningBriefingEnabled = j.optBoolean("driver_feature_morning_briefing", true),
    driverEndDayReportEnabled = j.optBoolean("driver_feature_end_day_report", true),
    driverDispatcherChatEnabled = j.optBoolean("driver_feature_dispatcher_chat", true),
    driverAnnouncementsEnabled = j.optBoolean("driver_feature_announcements", true),
    driverUrgentDispatchEnabled = j.optBoolean("driver_feature_urgent_dispatch", true),
    driverOfflineTripCacheEnabled = j.optBoolean("driver_feature_offline_trip_cache", true),
    driverDeviceHealthEnabled = j.optBoolean("driver_feature_device_health", true),
    driverGpsAccuracyEnabled = j.optBoolean("driver_feature_gps_accuracy", true),
    driverSelfieVerificationEnabled = j.optBoolean("driver_feature_selfie_verification", true),
    driverDeviceManagementEnabled = j.optBoolean("driver_feature_device_management", true),
    driverPerformanceCentreEnabled = j.optBoolean("driver_feature_performance_centre", true),
    driverPassengerComplimentsEnabled = j.optBoolean("driver_feature_passenger_compliments", true),
    driverPrivatePassengerNotesEnabled = j.optBoolean("driver_feature_private_passenger_notes", true),
    driverPrioritySupportEnabled = j.optBoolean("driver_feature_priority_support", true),
    driverSupportEvidenceEnabled = j.optBoolean("driver_feature_support_evidence", true),
    driverHomeMapRedesignEnabled = j.optBoolean("driver_feature_home_map_redesign", true),
    driverSelfieIntervalDays = j.optInt("driver_selfie_interval_days", 14),
    driverUrgentDispatchFlashSeconds = j.optInt("driver_urgent_dispatch_flash_seconds", 30),
    driverMorningBriefingUntilHour = j.optInt("driver_morning_briefing_until_hour", 11),
    driverGpsGoodAccuracyMeters = j.optInt("driver_gps_good_accuracy_meters", 25),
    driverGpsWeakAccuracyMeters = j.optInt("driver_gps_weak_accuracy_meters", 80),
    driverEarningsEnabled = j.optBoolean("driver_feature_earnings", true),
    driverWithdrawEnabled = j.optBoolean("driver_withdraw_enabled", true),
    driverWithdrawMinimum = j.optDouble("driver_withdraw_minimum", 20.0),
    driverWithdrawInfo = j.optString("driver_withdraw_info", "Withdrawal requests are reviewed by CityRide operations before the balance is paid out."),
    driverDocumentsEnabled = j.optBoolean("driver_feature_documents", true),
    driverClientRatingsEnabled = j.optBoolean("driver_feature_client_ratings", true),
    driverSettingsShowProfileSummary = j.optBoolean("driver_settings_show_profile_summary", true),
    driverSettingsShowRating = j.optBoolean("driver_settings_show_rating", true),
    driverSettingsShowAcceptanceRate = j.optBoolean("driver_settings_show_acceptance_rate", true),
    appTheme = j.optString("app_theme", "light"),
    themePreset = j.optString("app_theme_preset", "taxi_signature"),
    darkMode = j.optString("app_dark_mode", j.optString("app_theme", "system")),
    buttonShineEnabled = j.optBoolean("app_button_shine_enabled", true),
    loadingAnimationEnabled = j.optBoolean("app_loading_animation_enabled", true),
    showLiveDriversOnMap = j.optBoolean("app_map_show_live_drivers", true),
    liveDriverFreshSeconds = j.optInt("app_map_driver_fresh_seconds", 120),
    mapsUseWebsiteKey = j.optBoolean("app_map_use_website_key", true),
    liveSyncSeconds = j.optInt("app_live_sync_seconds", 7),
    driverLocationIntervalSeconds = j.optInt("driver_location_interval_seconds", 10),
    accent = j.optString("app_accent", "#ff9f1c"),
    accentSecondary = j.optString("app_accent_secondary", "#ffc928"),
    success = j.optString("app_success", "#2aa66f"),
    buttonRadius = j.optInt("app_button_radius", 22),
    clientAppName = j.optString("client_app_name", "CityRide Client"),
    driverAppName = j.optString("driver_app_name", "CityRide Driver"),
    clientWelcome = j.optString("client_app_welcome", "Taxi booking made simple."),
    driverWelcome = j.optString("driver_app_welcome", "Drive. Earn. Track."),
    clientLoginLogo = j.optString("client_login_logo", "assets/app/cityride-logo.png"),
    clientGeneralLogo = j.optString("client_general_logo", "assets/app/cityride-logo.png"),
    driverLoginLogo = j.optString("driver_login_logo", "assets/app/cityride-logo.png"),
    driverGeneralLogo = j.optString("driver_general_logo", "assets/app/cityride-logo.png"),
    supportPhone = j.optString("client_support_phone"),
    supportEmail = j.optString("client_support_email"),
    siteUrl = j.optString("site_url", "https://rides.example"),
    systemManagerVersion = j.optString("system_manager_version", "V97.1"),
    applicationConfigVersion = j.optString("application_config_version", "97.1"),
    serverHostname = j.optString("server_hostname", "rides.example"),
    systemStatus = j.optString("system_status", "online"),
    serverTimeUtc = j.optString("server_time_utc"),
    androidMapsProvider = j.optString("android_maps_provider"),
    clientAndroidMapsKeySha256 = j.optString("client_android_maps_key_sha256"),
    driverAndroidMapsKeySha256 = j.optString("driver_android_maps_key_sha256"),
    dispatcherAndroidMapsKeySha256 = j.optString("dispatcher_android_maps_key_sha256"),
    mapsServerConfigured = j.optBoolean("maps_server_configured", false),
    firebaseServerConfigured = j.optBoolean("firebase_server_configured", false),
    firebaseProjectId = j.optString("firebase_project_id"),
    firebaseApiKey = j.optString("firebase_api_key"),
    firebaseSenderId = j.optString("firebase_sender_id"),
    firebaseClientAppId = j.optString("firebase_client_app_id"),
    firebaseDriverAppId = j.optString("firebase_driver_app_id"),
    passkeyRpId = j.optString("passkey_rp_id"),
    notificationTemplates = jsonStringMap(j.optJSONObject("app_notification_templates")),
    errorMessages = jsonStringMap(j.optJSONObject("app_error_messages"))
)

/**
 * Copies every key of a flat JSON object into a String map; parseSettings uses it for the
 * notification template and error message tables. A null object gives an empty map; optJSONObject
 * returns null when the key is absent or its value is not an object.
 */
private fun jsonStringMap(j: JSONObject?): Map<String, String> {
    if (j == null) return emptyMap()
    val out = mutableMapOf<String, String>()
    // JSONObject keys are unique, so no entry in the map overwrites another.
    val keys = j.keys()
    while (keys.hasNext()) {
        val key = keys.next()
        // optString turns a non-string value into its text, so a numeric value 3 is stored as "3"
        // rather than dropped.
        out[key] = j.optString(key)
    }
    return out
}

/**
 * ClientUser is filled by position, so the argument order must match the constructor's parameter
 * order; swapping two adjacent strings would still compile. When the server omits them,
 * email_verified defaults to true, identity_status to "not_started" and account_type to "client".
 * The rating average, rating count and trip count fall back to zero.
 */
fun parseClient(j: JSONObject) = ClientUser(
    j.optString("id"), j.optString("name"), j.optString("email"), j.optString("phone"),
    j.optBoolean("notifications_enabled", true), j.optString("profile_image"), j.optString("identity_status", "not_started"), j.optBoolean("email_verified", true), j.optString("account_type", "client"),
    j.optDouble("rating_average", 0.0), j.optInt("rating_count", 0), j.optInt("total_trips", 0)
)

/**
 * Turns the driver's vehicles array into DriverVehicle values; a null array gives an empty list.
 */
private fun parseVehicles(a: JSONArray?): List<DriverVehicle> {
    if (a == null) return emptyList()
    return buildList { repeat(a.length()) { i ->
        val v = a.optJSONObject(i) ?: return@repeat
        // Arguments are positional. A vehicle without type keys counts as "sedan4" / "4 Seater
        // Sedan", active and approved default to true, every fare field defaults to 0.0, and the
        // commission type defaults to "percent".
        add(DriverVehicle(
            v.optString("id"), v.optString("name"), v.optString("make"), v.optString("model"),
            v.optString("year"), v.optString("color"), v.optString("plate"), v.optString("description"),
            v.optString("image"), v.optString("vehicle_type", "sedan4"), v.optString("vehicle_type_name", "4 Seater Sedan"),
            strings(v.optJSONArray("vehicle_classes")), strings(v.optJSONArray("vehicle_class_names")),
            v.optBoolean("active", true), v.optBoolean("approved", true), v.optDouble("minimum_fare", 0.0), v.optDouble("base_fare", 0.0), v.optDouble("per_km", 0.0), v.optString("commission_type", "percent"), v.optDouble("commission_value", 0.0)
        ))
    } }
}

/**
 * Uses the same skip-non-objects pattern as parseVehicles. A warning without a title reads
 * "Warning", and it counts as active unless the server sends active false.
 */
private fun parseWarnings(a: JSONArray?): List<DriverWarning> {
    if (a == null) return emptyList()
    return buildList { repeat(a.length()) { i ->
        val w = a.optJSONObject(i) ?: return@repeat
        add(DriverWarning(w.optString("id"), w.optString("title", "Warning"), w.optString("message"), w.optString("created_at"), w.optBoolean("active", true)))
    } }
}

/**
 * Parses driver expenses, skipping entries that are not objects. The amount defaults to 0.0 and
 * the currency to "EUR".
 */
fun parseExpenses(a: JSONArray?): List<DriverExpense> {
    if (a == null) return emptyList()
    return buildList {
        repeat(a.length()) { i ->
            val e = a.optJSONObject(i) ?: return@repeat
            add(DriverExpense(e.optString("id"), e.optDouble("amount", 0.0), e.optString("currency", "EUR"), e.optString("reason"), e.optString("description"), e.optString("created_at")))
        }
    }
}

/**
 * Uses the same shape for withdrawals; a record without a status reads as "pending".
 */
fun parseWithdrawals(a: JSONArray?): List<DriverWithdrawal> {
    if (a == null) return emptyList()
    return buildList {
        repeat(a.length()) { i ->
            val w = a.optJSONObject(i) ?: return@repeat
            add(DriverWithdrawal(w.optString("id"), w.optDouble("amount", 0.0), w.optString("currency", "EUR"), w.optString("status", "pending"), w.optString("note"), w.optString("created_at"), w.optString("updated_at")))
        }
    }
}

/**
 * Builds a DriverUser by position and pulls in the nested vehicle list, the warnings and the two
 * class lists through the helpers above. A missing online flag means offline, a missing name
 * becomes "Driver", and the counts and rates fall back to zero. The driver's own vehicle_type and
 * vehicle_type_name default to empty strings, unlike the per-vehicle defaults in parseVehicles.
 */
fun parseDriver(j: JSONObject) = DriverUser(
    j.optString("id"), j.optString("name", "Driver"), j.optString("email"), j.optString("phone"), j.optBoolean("notifications_enabled", true),
    j.optBoolean("online", false), j.optString("vehicle"), j.optString("plate"), j.optDouble("balance", 0.0), j.optString("commission_type", "percent"), j.optDouble("commission_value", 0.0),
    j.optString("profile_image"),
    j.optDouble("rating_average", 0.0), j.optInt("rating_count", 0), j.optDouble("acceptance_rate", 0.0),
    j.optInt("offers_count", 0), j.optInt("accepted_count", 0),
    strings(j.optJSONArray("vehicle_classes")), strings(j.optJSONArray("vehicle_class_names")), j.optString("vehicle_type"), j.optString("vehicle_type_name"), parseVehicles(j.optJSONArray("vehicles")),
    j.optString("active_vehicle_id"), j.optString("active_vehicle_class"), parseWarnings(j.optJSONArray("warnings")), j.optInt("total_trips", 0)
)

/**
 * A null array leaves the list empty, because the if guard skips the loop.
 */
fun parsePasskeys(a: JSONArray?) = buildList {
    // The entry is looked up with optJSONObject four times, but only the first lookup can end the
    // iteration. A non-object entry makes the id lookup null, and return@repeat skips it. For an
    // object entry the later ?: fallbacks never fire, because optString with or without a default
    // never returns null. So an object without an id still yields a passkey with an empty id and
    // the label "Passkey".
    if (a != null) repeat(a.length()) { add(PasskeyInfo(a.optJSONObject(it)?.optString("id") ?: return@repeat, a.optJSONObject(it)?.optString("label", "Passkey") ?: "Passkey", a.optJSONObject(it)?.optString("created_at") ?: "", a.optJSONObject(it)?.optString("last_used_at") ?: "")) }
}

/**
 * This is the one parser that reads location, lat and lng with get*. A response missing any of
 * them throws JSONException to the caller instead of producing a default point.
 */
fun parsePlace(j: JSONObject): Place {
    val loc = j.getJSONObject("location")
    // The display text tries formattedAddress first, then displayName, then the literal "Selected
    // location".
    return Place(
        j.optString("id"),
        j.optString("formattedAddress", j.optString("displayName", "Selected location")),
        LatLng(loc.getDouble("lat"), loc.getDouble("lng"))
    )
}

/**
 * Reads every element as text and then drops blank ones, so ["A", "", " ", "B"] becomes ["A",
 * "B"]. After filtering, positions no longer line up with the source array. This matters when
 * vehicle_classes and vehicle_class_names are read side by side.
 */
fun strings(a: JSONArray?) = buildList { if (a != null) repeat(a.length()) { add(a.optString(it)) } }.filter { it.isNotBlank() }

/**
 * Builds Notice values from a notifications array. Entries that are not objects are skipped, and a
 * null array returns the empty list through return@buildList.
 */
fun notices(a: JSONArray?) = buildList {
    if (a == null) return@buildList
    repeat(a.length()) { i ->
        val item = a.optJSONObject(i) ?: return@repeat
        // meta is optional. When meta is absent, both reference and source are "" because of the
        // ?. and orEmpty chain. When meta exists but has no source key, source is "system". So
        // source is "" only when the whole meta object was missing.
        val meta = item.optJSONObject("meta")
        add(Notice(
            id = item.optString("id"),
            title = item.optString("title"),
            body = item.optString("body"),
            createdAt = item.optString("created_at"),
            read = item.optBoolean("read", false),
            reference = meta?.optString("reference").orEmpty(),
            source = meta?.optString("source", "system").orEmpty()
        ))
    }
}

/**
 * Parses the per-trip chat attached to a booking; it is called only from bookings. Missing fields
 * become empty strings and non-object entries are skipped.
 */
private fun chats(a: JSONArray?) = buildList {
    if (a == null) return@buildList
    repeat(a.length()) { i ->
        val item = a.optJSONObject(i) ?: return@repeat
        add(ChatMessage(item.optString("id"), item.optString("sender_type"), item.optString("sender_name"), item.optString("message"), item.optString("created_at")))
    }
}

/**
 * A null thread gives SupportThread() with its constructor defaults; only a present object reaches
 * the field reads below.
 */
fun parseSupport(j: JSONObject?): SupportThread {
    if (j == null) return SupportThread()
    return SupportThread(
        messages = buildList {
            // A missing messages key is replaced by an empty JSONArray, so the loop runs zero
            // times and needs no separate null branch.
            val a = j.optJSONArray("messages") ?: JSONArray()
            repeat(a.length()) {
                val m = a.optJSONObject(it) ?: return@repeat
                // seen defaults to false, so a message without the flag counts as unseen.
                // attachment_name is "" when the message has no attachment key.
                add(SupportMessage(m.optString("id"), m.optString("sender"), m.optString("name"), m.optString("message"), m.optString("created_at"), m.optBoolean("seen", false), m.optString("attachment_name")))
            }
        },
        id = j.optString("id"),
        platform = j.optString("platform"),
        platformLabel = j.optString("platform_label"),
        updatedAt = j.optString("updated_at"),
        unread = j.optInt("unread", 0)
    )
}

/**
 * Assembles the client hub (saved addresses, cards, wallet and invite) from one object. A null
 * object gives ClientHub() defaults. A present object with missing sections gets empty lists and
 * the wallet and invite fallbacks below; a missing invite gives empty code and texts with 0 uses.
 */
fun parseHub(j: JSONObject?): ClientHub {
    if (j == null) return ClientHub()
    return ClientHub(
        addresses = buildList {
            val a = j.optJSONArray("addresses") ?: JSONArray()
            repeat(a.length()) {
                val x = a.optJSONObject(it) ?: return@repeat
                // Missing coordinates default to 0.0, and unlike in bookings a zero here is kept
                // as a coordinate rather than treated as unset. is_default defaults to false.
                add(SavedAddress(x.optString("id"), x.optString("label"), x.optString("address"), x.optString("place_id"), x.optDouble("lat", 0.0), x.optDouble("lng", 0.0), x.optBoolean("is_default", false)))
            }
        },
        cards = buildList {
            val a = j.optJSONArray("cards") ?: JSONArray()
            repeat(a.length()) {
                val x = a.optJSONObject(it) ?: return@repeat
                // exp_month and exp_year use optInt without a default, so a missing value becomes
                // 0. brand falls back to "Card", and has_token to false.
                add(PaymentCard(x.optString("id"), x.optString("nickname"), x.optString("brand", "Card"), x.optString("last4"), x.optInt("exp_month"), x.optInt("exp_year"), x.optBoolean("is_default", false), x.optBoolean("has_token", false)))
            }
        },
        wallet = run {
            // w may be null, and every wallet field below guards with ?. and a fallback. So a hub
            // without a wallet object gets a "EUR" wallet with balance 0.0 and no transactions or
            // top-up requests.
            val w = j.optJSONObject("wallet")
            WalletSummary(
                currency = w?.optString("currency", "EUR") ?: "EUR",
                balance = w?.optDouble("balance", 0.0) ?: 0.0,
                transactions = buildList {
                    val a = w?.optJSONArray("transactions") ?: JSONArray()
                    repeat(a.length()) {
                        val x = a.optJSONObject(it) ?: return@repeat
                        add(WalletTransaction(x.optString("id"), x.optDouble("amount", 0.0), x.optString("type"), x.optString("description"), x.optString("reference"), x.optString("created_at"), x.optDouble("balance_after", 0.0)))
                    }
                },
                topupRequests = buildList {
                    val a = w?.optJSONArray("topup_requests") ?: JSONArray()
                    repeat(a.length()) {
                        val x = a.optJSONObject(it) ?: return@repeat
                        add(WalletTopupRequest(x.optString("id"), x.optDouble("amount", 0.0), x.optString("method"), x.optString("status"), x.optString("created_at")))
                    }
                }
            )
        },
        invite = j.optJSONObject("invite").let { i -> InviteInfo(i?.optString("code").orEmpty(), i?.optInt("uses", 0) ?: 0, i?.optString("share_text").orEmpty(), i?.optString("share_url").orEmpty()) }
    )
}

/**
 * A null object gives RatingSummary() defaults; otherwise the average and count fall back to zero
 * and a missing reviews array gives no reviews.
 */
private fun parseRatingSummary(j: JSONObject?): RatingSummary {
    if (j == null) return RatingSummary()
    return RatingSummary(
        average = j.optDouble("average", 0.0),
        count = j.optInt("count", 0),
        reviews = buildList {
            val a = j.optJSONArray("reviews") ?: JSONArray()
            repeat(a.length()) {
                val r = a.optJSONObject(it) ?: return@repeat
                // reviewerName tries reviewer_name, then driver_name, then an empty string, so
                // either shape of review shows a name when one is present.
                add(RatingReview(
                    stars = r.optInt("stars", 0),
                    comment = r.optString("comment"),
                    createdAt = r.optString("created_at"),
                    reviewerName = r.optString("reviewer_name", r.optString("driver_name")),
                    reference = r.optString("reference")
                ))
            }
        }
    )
}

/**
 * Returns null rather than an empty profile when client_profile is absent, so a null
 * Booking.clientProfile means no profile was sent. totalRides falls back to completed_rides:
 * {"completed_rides": 12} gives totalRides 12 and cancelledRides 0. The image comes from
 * profile_image_url, not the profile_image key that parseClient reads.
 */
private fun parseClientProfile(j: JSONObject?): DriverVisibleClientProfile? {
    if (j == null) return null
    return DriverVisibleClientProfile(
        id = j.optString("id"),
        name = j.optString("name", "Client"),
        phone = j.optString("phone"),
        profileImage = j.optString("profile_image_url"),
        identityStatus = j.optString("identity_status", "not_started"),
        identityVerified = j.optBoolean("identity_verified", false),
        memberSince = j.optString("member_since"),
        completedRides = j.optInt("completed_rides", 0),
        totalRides = j.optInt("total_rides", j.optInt("completed_rides", 0)),
        cancelledRides = j.optInt("cancelled_rides", 0),
        accountStatus = j.optString("account_status", "Active"),
        businessAccount = j.optBoolean("business_account", false),
        accountAgeDays = j.optInt("account_age_days", 0),
        passengerNotes = j.optString("passenger_notes"),
        rating = parseRatingSummary(j.optJSONObject("rating"))
    )
}

/**
 * Parses the bookings array, one Booking per object entry. Coordinates, ratings, decoded routes,
 * the taxi meter block and the client profile are gathered first, then passed into a single
 * constructor call. Many fields accept either of two key names and prefer the first.
 */
fun bookings(a: JSONArray?) = buildList {
    if (a == null) return@buildList
    repeat(a.length()) { i ->
        val b = a.optJSONObject(i) ?: return@repeat
        // A zero latitude or longitude means the point is not set.
        fun point(latKey: String, lngKey: String): LatLng? {
            val lat = b.optDouble(latKey, 0.0)
            val lng = b.optDouble(lngKey, 0.0)
            return if (lat == 0.0 || lng == 0.0) null else LatLng(lat, lng)
        }
        // driver_location is a nested object with lat and lng rather than flat keys, so it cannot
        // reuse point(); the same zero rule applies to it.
        val driverPoint = b.optJSONObject("driver_location")?.let { loc ->
            val lat = loc.optDouble("lat", 0.0)
            val lng = loc.optDouble("lng", 0.0)
            if (lat == 0.0 || lng == 0.0) null else LatLng(lat, lng)
        }
        // tripStars falls back to the overall stars, so {"stars": 4} gives stars 4 and tripStars
        // 4. A missing client_rating object leaves clientRating null.
        val clientRating = b.optJSONObject("client_rating")?.let { rr ->
            ClientRating(
                stars = rr.optInt("stars", 0),
                comment = rr.optString("comment"),
                createdAt = rr.optString("created_at"),
                tripStars = rr.optInt("trip_stars", rr.optInt("stars", 0))
            )
        }
        // The driver's rating of the client sets no tripStars, so that field keeps its constructor
        // default.
        val driverClientRating = b.optJSONObject("driver_client_rating")?.let { rr ->
            ClientRating(
                stars = rr.optInt("stars", 0),
                comment = rr.optString("comment"),
                createdAt = rr.optString("created_at")
            )
        }
        // A blank route_polyline skips decoding entirely. A malformed string makes decodePolyline
        // throw, and runCatching turns that into an empty list. So routePoints is never null, and
        // one bad route does not abort parsing of the whole array. The raw text is still kept in
        // routePolyline.
        val routePath = b.optString("route_polyline").takeIf { it.isNotBlank() }?.let { encoded ->
            runCatching { decodePolyline(encoded) }.getOrElse { emptyList() }
        }.orEmpty()
        // The live route gets the same guard: blank or undecodable gives an empty liveRoutePoints.
        val liveRoutePath = b.optString("live_route_polyline").takeIf { it.isNotBlank() }?.let { encoded ->
            runCatching { decodePolyline(encoded) }.getOrElse { emptyList() }
        }.orEmpty()
        // Every taxi meter field reads through this nullable object. Without taxi_meter the fields
        // are 0.0 or false, except the waiting rate, which defaults to 35.0 per hour like the
        // settings default.
        val taxiMeter = b.optJSONObject("taxi_meter")
        // This may be null; see parseClientProfile.
        val clientProfile = parseClientProfile(b.optJSONObject("client_profile"))
        // payment falls back to payment_method, driverId to driver_user_id, and driverVehicle to
        // vehicle. The live flag, status and age of the driver location prefer the top-level keys,
        // then the nested driver_location values, then false, "waiting" and -1. driverEtaTarget,
        // when not sent, is "destination" if driver_progress_status is passenger_on_board,
        // on_board or heading_destination, and "pickup" otherwise. So "on_board" gives
        // "destination" and "arrived" gives "pickup". minutesToPickup defaults to -1, cancelFee to
        // 5.0.
        add(
            Booking(
                reference = b.optString("reference"),
                status = b.optString("status"),
                pickup = b.optString("pickup"), destination = b.optString("destination"),
                pickupDate = b.optString("pickup_date"), pickupTime = b.optString("pickup_time"),
                passenger = b.optString("passenger"), phone = b.optString("phone"), vehicle = b.optString("vehicle"),
                payment = b.optString("payment", b.optString("payment_method")), price = b.optString("price"),
                duration = b.optInt("duration"), mapsUrl = b.optString("google_maps_url"),
                pickupPoint = point("pickup_lat", "pickup_lng"), destinationPoint = point("destination_lat", "destination_lng"),
                driverName = b.optString("driver_name"), driverId = b.optString("driver_id", b.optString("driver_user_id")), driverProfileImage = b.optString("driver_profile_image"),
                driverVehicle = b.optString("driver_vehicle", b.optString("vehicle")), driverPlate = b.optString("driver_plate"), driverLocation = driverPoint,
                driverLocationUpdatedAt = b.optJSONObject("driver_location")?.optString("updated_at").orEmpty(),
                driverLocationLive = b.optBoolean("driver_location_live", b.optJSONObject("driver_location")?.optBoolean("live", false) ?: false),
                driverLocationStatus = b.optString("driver_location_status", b.optJSONObject("driver_location")?.optString("status", "waiting") ?: "waiting"),
                driverLocationAgeSeconds = b.optInt("driver_location_age_seconds", b.optJSONObject("driver_location")?.optInt("age_seconds", -1) ?: -1),
                driverProgress = b.optString("driver_progress_status"), offerStatus = b.optString("offer_status"), acceptedByMe = b.optBoolean("accepted_by_me", false), acceptedAt = b.optString("accepted_at"),
                driverStarted = b.optBoolean("driver_started", false), driverStartedAt = b.optString("driver_started_at"), driverExecutionStatus = b.optString("driver_execution_status", "not_started"), minutesToPickup = b.optInt("minutes_to_pickup", -1), canStart = b.optBoolean("can_start", false), canUnassign = b.optBoolean("can_unassign", false), unassignLockedReason = b.optString("unassign_locked_reason"), final = b.optBoolean("final", false), chat = chats(b.optJSONArray("trip_chat")), clientRating = clientRating, driverClientRating = driverClientRating,
                clientProfile = clientProfile,
                routePolyline = b.optString("route_polyline"),
                routePoints = routePath,
                openQueue = b.optBoolean("open_queue", false),
                serviceType = b.optString("service_type", "Taxi"),
                serviceTier = b.optString("service_tier", "Economy"),
                driverRatingAverage = b.optJSONObject("driver_profile")?.optDouble("rating_average", 0.0) ?: 0.0,
                driverRatingCount = b.optJSONObject("driver_profile")?.optInt("rating_count", 0) ?: 0,
                receiptUrl = b.optString("receipt_url"),
                driverPhone = b.optString("driver_phone"),
                vehicleType = b.optString("vehicle_type"),
                vehicleClass = b.optString("vehicle_class"),
                dispatchPhase = b.optString("dispatch_phase"),
                driverEtaMinutes = b.optInt("driver_eta_minutes", 0),
                driverEtaTarget = b.optString("driver_eta_target", if (b.optString("driver_progress_status") in listOf("passenger_on_board", "on_board", "heading_destination")) "destination" else "pickup"),
                driverEtaDistanceKm = b.optDouble("driver_eta_distance_km", 0.0),
                liveRoutePolyline = b.optString("live_route_polyline"),
                liveRoutePoints = liveRoutePath,
                liveRouteTarget = b.optString("live_route_target"),
                liveRouteDistanceKm = b.optDouble("live_route_distance_km", 0.0),
                liveRouteDurationMinutes = b.optInt("live_route_duration_minutes", 0),
                liveRouteUpdatedAt = b.optString("live_route_updated_at"),
                taxiMeterAmount = taxiMeter?.optDouble("amount", 0.0) ?: 0.0,
                taxiMeterDistanceKm = taxiMeter?.optDouble("distance_km", 0.0) ?: 0.0,
                taxiMeterDistanceAmount = taxiMeter?.optDouble("distance_amount", 0.0) ?: 0.0,
                taxiMeterQuotedFare = taxiMeter?.optDouble("quoted_fare", 0.0) ?: 0.0,
                taxiMeterIncludedDistanceKm = taxiMeter?.optDouble("included_distance_km", 0.0) ?: 0.0,
                taxiMeterDistanceToleranceKm = taxiMeter?.optDouble("distance_tolerance_km", 0.0) ?: 0.0,
                taxiMeterBillableExtraDistanceKm = taxiMeter?.optDouble("billable_extra_distance_km", 0.0) ?: 0.0,
                taxiMeterExtraDistanceAmount = taxiMeter?.optDouble("extra_distance_amount", 0.0) ?: 0.0,
                taxiMeterWaitingSeconds = taxiMeter?.optInt("waiting_seconds", 0) ?: 0,
                taxiMeterWaitingAmount = taxiMeter?.optDouble("waiting_amount", 0.0) ?: 0.0,
                taxiMeterRunning = taxiMeter?.optBoolean("running", false) ?: false,
                taxiMeterBaseFare = taxiMeter?.optDouble("base_fare", 0.0) ?: 0.0,
                taxiMeterPerKm = taxiMeter?.optDouble("per_km", 0.0) ?: 0.0,
                taxiMeterMinimumFare = taxiMeter?.optDouble("minimum_fare", 0.0) ?: 0.0,
                taxiMeterMinimumAdjustment = taxiMeter?.optDouble("minimum_adjustment", 0.0) ?: 0.0,
                taxiMeterWaitingRatePerHour = taxiMeter?.optDouble("waiting_rate_per_hour", 35.0) ?: 35.0,
                cancelFreeSecondsRemaining = b.optInt("cancel_free_seconds_remaining", 0),
                cancelFee = b.optDouble("cancel_fee", 5.0),
                canClientCancel = b.optBoolean("can_client_cancel", false),
                fareAmount = b.optDouble("fare_amount", 0.0),
                commissionType = b.optString("commission_type", "percent"),
                commissionValue = b.optDouble("commission_value", 0.0),
                commissionAmount = b.optDouble("commission_amount", 0.0),
                netPayout = b.optDouble("net_payout", 0.0),
                createdAt = b.optString("created_at")
            )
        )
    }
}

/**
 * Decodes an encoded polyline (5-digit precision, zig-zag signed deltas in 5-bit chunks).
 * An empty string gives an empty list; a truncated string throws.
 */
fun decodePolyline(encoded: String): List<LatLng> {
    // index is shared with next(), so each call resumes exactly where the previous value ended.
    val out = ArrayList<LatLng>()
    var index = 0
    // lat and lng are running sums in units of 1e-5 degrees, because each encoded value is a delta
    // from the previous point.
    var lat = 0
    var lng = 0
    // Reads one signed value. Each character minus 63 gives a 6-bit chunk. Its low 5 bits are ORed
    // in at a shift that grows by 5 each step, and bit 0x20 marks that another chunk follows.
    fun next(): Int {
        var result = 0
        var shift = 0
        var b: Int
        do {
            b = encoded[index++].code - 63
            // Chunks are placed least-significant first. For chunks 0x21 then 0x02: result = 1 or
            // (2 shl 5) = 65, which is odd and so decodes to -33.
            result = result or ((b and 0x1f) shl shift)
            shift += 5
        } while (b >= 0x20)
        // This undoes the zig-zag sign: an odd result is negative. A character with code 64 gives
        // b = 1, which ends the loop, and result 1 is odd, so (1 shr 1).inv() = -1. A result of 4
        // gives +2.
        return if (result and 1 != 0) (result shr 1).inv() else result shr 1
    }
    // Values come in pairs, latitude read before longitude. An odd number of encoded values sends
    // the second next() past the end of the string.
    while (index < encoded.length) {
        lat += next()
        lng += next()
        // Dividing by 1e5 restores degrees: a running sum of 3467000 gives 34.67.
        out.add(LatLng(lat / 1e5, lng / 1e5))
    }
    return out
}
