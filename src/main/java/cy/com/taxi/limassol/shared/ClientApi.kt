/*
 * Wraps the taxi backend's client-side endpoints as suspend functions, each sending one request
 * through a single shared SessionHttpClient and turning the JSON reply into app model objects.
 * Most calls hit app-api.php with an action query parameter, while geocoding, place lookup and
 * route quoting use their own scripts. Reads go through http.get and writes through postJson, with
 * parse helpers mapping nested objects and inline loops turning arrays into lists that skip
 * non-object entries. Any session state lives in that one client instance, which logout clears.
 * Only createBooking catches an ApiException, retrying as a form post.
 */
package cy.com.taxi.limassol.shared

import android.content.Context
import com.google.android.gms.maps.model.LatLng
import org.json.JSONArray
import org.json.JSONObject
import java.util.Locale

class ClientApi(context: Context, baseUrl: String) {
    /**
     * Every method below goes through this one instance, so whatever session the client keeps is
     * shared across all calls; logout is the only place here that clears it.
     */
    private val http = SessionHttpClient(context, baseUrl, "TaxiComCyClientAndroid/97.1 LimassolTaxiClientAndroid/97.1", "ltc_client_app_session")

    /**
     * Settings are read with optJSONObject, so a reply without a settings object hands null to
     * parseSettings rather than throwing here.
     */
    suspend fun config(): AppSettings {
        val response = http.get("app-api.php?action=config")
        return parseSettings(response.optJSONObject("settings"))
    }

    /**
     * The user object is mandatory (getJSONObject throws if absent), but the other fields fall
     * back: clientId defaults to user.id, email to user.email and verificationRequired to false.
     * For example, a reply with only a user whose id is 42 yields clientId "42".
     */
    suspend fun login(email: String, password: String): ClientLoginResult {
        val response = http.postJson("app-api.php?action=login", JSONObject().put("email", email).put("password", password))
        val user = parseClient(response.getJSONObject("user"))
        return ClientLoginResult(
            user = user,
            verificationRequired = response.optBoolean("verification_required", false),
            clientId = response.optString("client_id", user.id),
            email = response.optString("email", user.email),
            message = response.optString("message"),
        )
    }

    /**
     * Unlike login, a missing verification_required flag defaults to true here, so callers assume
     * a code step is needed unless the server says otherwise. inviteCode is always sent, as an
     * empty string when not given.
     */
    suspend fun register(
        name: String,
        email: String,
        phone: String,
        password: String,
        inviteCode: String = "",
    ): RegistrationResult {
        val response = http.postJson(
            "app-api.php?action=register",
            JSONObject()
                .put("name", name)
                .put("email", email)
                .put("phone", phone)
                .put("password", password)
                .put("invite_code", inviteCode),
        )
        return RegistrationResult(
            verificationRequired = response.optBoolean("verification_required", true),
            clientId = response.optString("client_id"),
            email = response.optString("email"),
            message = response.optString("message"),
        )
    }

    /**
     * Completes the register/resend flow: the clientId from RegistrationResult plus the emailed
     * code; the reply must carry a user object or getJSONObject throws.
     */
    suspend fun verifyRegistration(clientId: String, code: String): ClientUser {
        val response = http.postJson(
            "app-api.php?action=verify-registration",
            JSONObject().put("client_id", clientId).put("code", code),
        )
        return parseClient(response.getJSONObject("user"))
    }

    /**
     * verificationRequired is hard-coded to true because resending only makes sense
     * mid-verification; clientId falls back to the argument when the server does not echo it.
     */
    suspend fun resendVerification(clientId: String): RegistrationResult {
        val response = http.postJson("app-api.php?action=resend-verification", JSONObject().put("client_id", clientId))
        return RegistrationResult(
            verificationRequired = true,
            clientId = response.optString("client_id", clientId),
            email = response.optString("email"),
            message = response.optString("message"),
        )
    }

    /**
     * The cookie is cleared in finally, so local sign-out happens even when the server call fails;
     * the exception still propagates to the caller after clearing.
     */
    suspend fun logout() {
        try {
            http.postJson("app-api.php?action=logout", JSONObject())
        } finally {
            http.clearCookie()
        }
    }

    /**
     * Returns the request id that forgotPasswordFinish needs together with the code and new
     * password; the id is an empty string if the server omits it.
     */
    suspend fun forgotPasswordStart(identifier: String): PasswordResetRequest {
        val response = http.postJson("app-api.php?action=forgot-password-start", JSONObject().put("identifier", identifier))
        return PasswordResetRequest(
            requestId = response.optString("request_id"),
            message = response.optString("message"),
        )
    }

    /**
     * Second half of the reset flow; nothing is returned, so success is signalled only by postJson
     * not throwing.
     */
    suspend fun forgotPasswordFinish(requestId: String, code: String, newPassword: String) {
        http.postJson(
            "app-api.php?action=forgot-password-finish",
            JSONObject()
                .put("request_id", requestId)
                .put("code", code)
                .put("new_password", newPassword),
        )
    }

    /**
     * Passkey login is a two-step exchange: fetch options here, then pass a request id and the
     * credential response, serialized as a JSON string, to passkeyLoginFinish.
     */
    suspend fun passkeyLoginOptions(): CredentialRequest {
        val response = http.postJson("app-api.php?action=passkey-login-options", JSONObject())
        return credentialRequest(response)
    }

    suspend fun passkeyLoginFinish(requestId: String, responseJson: String): ClientUser {
        val response = http.postJson(
            "app-api.php?action=passkey-login-finish",
            JSONObject()
                .put("request_id", requestId)
                .put("response_json", responseJson),
        )
        return parseClient(response.getJSONObject("user"))
    }

    /**
     * The certificate fingerprint defaults to an empty string and is sent under that key even when
     * blank; the returned CredentialRequest feeds passkeyRegisterFinish.
     */
    suspend fun passkeyRegisterOptions(androidCertSha256: String = ""): CredentialRequest {
        val response = http.postJson(
            "app-api.php?action=passkey-register-options",
            JSONObject().put("android_cert_sha256", androidCertSha256),
        )
        return credentialRequest(response)
    }

    /**
     * The label is stored alongside the new passkey; no reply data is read.
     */
    suspend fun passkeyRegisterFinish(requestId: String, responseJson: String, label: String) {
        http.postJson(
            "app-api.php?action=passkey-register-finish",
            JSONObject()
                .put("request_id", requestId)
                .put("response_json", responseJson)
                .put("label", label),
        )
    }

    /**
     * A missing passkeys array reaches parsePasskeys as null.
     */
    suspend fun passkeys(): List<PasskeyInfo> {
        val response = http.get("app-api.php?action=passkeys")
        return parsePasskeys(response.optJSONArray("passkeys"))
    }

    suspend fun removePasskey(id: String) {
        http.postJson("app-api.php?action=passkey-remove", JSONObject().put("id", id))
    }

    /**
     * All three password fields go to the server unchanged; this method does not compare
     * newPassword with confirmPassword itself.
     */
    suspend fun changePassword(currentPassword: String, newPassword: String, confirmPassword: String) {
        http.postJson(
            "app-api.php?action=password-change",
            JSONObject()
                .put("current_password", currentPassword)
                .put("new_password", newPassword)
                .put("confirm_password", confirmPassword),
        )
    }

    /**
     * One round trip refreshes user, settings, bookings, notifications, account hub and support
     * thread together. Only user is required; each other section is read with opt*, so its parser
     * gets null when absent. The hub key here is account_hub, whereas accountHub() and the address
     * and card calls read hub.
     */
    suspend fun sync(): ClientSync {
        val response = http.get("app-api.php?action=sync")
        return ClientSync(
            user = parseClient(response.getJSONObject("user")),
            settings = parseSettings(response.optJSONObject("settings")),
            bookings = bookings(response.optJSONArray("bookings")),
            notifications = notices(response.optJSONArray("notifications")),
            hub = parseHub(response.optJSONObject("account_hub")),
            support = parseSupport(response.optJSONObject("support")),
        )
    }

    suspend fun accountHub(): ClientHub {
        val response = http.get("app-api.php?action=account-hub")
        return parseHub(response.optJSONObject("hub"))
    }

    /**
     * Address and card mutations all return the server's updated hub, so callers can replace their
     * local copy instead of editing it; the whole SavedAddress, including its id, is sent on every
     * save.
     */
    suspend fun saveAddress(address: SavedAddress): ClientHub {
        val response = http.postJson(
            "app-api.php?action=address-save",
            JSONObject()
                .put("id", address.id)
                .put("label", address.label)
                .put("address", address.address)
                .put("place_id", address.placeId)
                .put("lat", address.lat)
                .put("lng", address.lng)
                .put("is_default", address.isDefault),
        )
        return parseHub(response.optJSONObject("hub"))
    }

    suspend fun deleteAddress(id: String): ClientHub {
        val response = http.postJson("app-api.php?action=address-delete", JSONObject().put("id", id))
        return parseHub(response.optJSONObject("hub"))
    }

    /**
     * Card details sent are nickname, brand, last four digits and expiry only, with no full card
     * number in the payload.
     */
    suspend fun saveCard(card: PaymentCard): ClientHub {
        val response = http.postJson(
            "app-api.php?action=card-save",
            JSONObject()
                .put("id", card.id)
                .put("nickname", card.nickname)
                .put("brand", card.brand)
                .put("last4", card.last4)
                .put("exp_month", card.expMonth)
                .put("exp_year", card.expYear)
                .put("is_default", card.isDefault),
        )
        return parseHub(response.optJSONObject("hub"))
    }

    suspend fun deleteCard(id: String): ClientHub {
        val response = http.postJson("app-api.php?action=card-delete", JSONObject().put("id", id))
        return parseHub(response.optJSONObject("hub"))
    }

    /**
     * Like the delete calls, the changed default comes back inside the refreshed hub rather than
     * as a flag.
     */
    suspend fun setDefaultCard(id: String): ClientHub {
        val response = http.postJson("app-api.php?action=card-default", JSONObject().put("id", id))
        return parseHub(response.optJSONObject("hub"))
    }

    /**
     * Only records a top-up request; the method defaults to card and no reply data is read.
     */
    suspend fun requestWalletTopup(amount: Double, method: String = "card") {
        http.postJson("app-api.php?action=wallet-topup-request", JSONObject().put("amount", amount).put("method", method))
    }

    /**
     * The three image arguments are sent under *_data_url keys, so callers pass encoded data
     * strings, not file paths.
     */
    suspend fun submitIdentity(
        legalName: String,
        documentType: String,
        frontData: String,
        backData: String,
        selfieData: String,
    ) {
        http.postJson(
            "app-api.php?action=identity-submit",
            JSONObject()
                .put("legal_name", legalName)
                .put("document_type", documentType)
                .put("front_data_url", frontData)
                .put("back_data_url", backData)
                .put("selfie_data_url", selfieData),
        )
    }

    /**
     * Entries that are not objects, or whose lat or lng is missing or exactly 0.0, are dropped.
     * For example, {lat: 34.68, lng: 0.0} is skipped while {lat: 34.68, lng: 33.04} becomes a
     * marker. Bearing and speed default to 0 and are narrowed to Float.
     */
    suspend fun liveDrivers(): List<DriverLocation> {
        val response = http.get("app-api.php?action=live-drivers")
        val array = response.optJSONArray("drivers") ?: JSONArray()
        return (0 until array.length()).mapNotNull { index ->
            val item = array.optJSONObject(index) ?: return@mapNotNull null
            val lat = item.optDouble("lat", 0.0)
            val lng = item.optDouble("lng", 0.0)
            if (lat == 0.0 || lng == 0.0) return@mapNotNull null
            DriverLocation(
                id = item.optString("id"),
                point = LatLng(lat, lng),
                bearing = item.optDouble("bearing", 0.0).toFloat(),
                speed = item.optDouble("speed", 0.0).toFloat(),
                updatedAt = item.optString("updated_at"),
            )
        }
    }

    /**
     * Missing arrays become empty lists, so a sparse reply still yields a usable BookingConfig.
     * className is always left empty for vehicle options, capacity defaults to 4 and
     * payments_enabled defaults to true.
     */
    suspend fun bookingConfig(): BookingConfig {
        val response = http.get("app-api.php?action=booking-config")
        val vehicleOptionsArray = response.optJSONArray("vehicle_options") ?: JSONArray()
        val vehicleOptions = (0 until vehicleOptionsArray.length()).mapNotNull { index ->
            val item = vehicleOptionsArray.optJSONObject(index) ?: return@mapNotNull null
            VehicleOption(
                id = item.optString("id"),
                className = "",
                title = item.optString("title"),
                value = item.optString("value"),
                descriptor = item.optString("descriptor"),
                subtitle = item.optString("subtitle"),
                image = item.optString("image"),
                capacity = item.optInt("capacity", 4),
            )
        }
        val classArray = response.optJSONArray("class_options") ?: JSONArray()
        val classOptions = (0 until classArray.length()).mapNotNull { index ->
            val item = classArray.optJSONObject(index) ?: return@mapNotNull null
            RideClassOption(
                id = item.optString("id"),
                name = item.optString("name"),
                description = item.optString("description"),
                badge = item.optString("badge"),
                minimumFare = item.optDouble("minimum_fare", 0.0),
                baseFare = item.optDouble("base_fare", 0.0),
                perKm = item.optDouble("per_km", 0.0),
            )
        }
        return BookingConfig(
            vehicles = strings(response.optJSONArray("vehicles")),
            services = strings(response.optJSONArray("services")),
            paymentMethods = strings(response.optJSONArray("payment_methods")),
            paymentsEnabled = response.optBoolean("payments_enabled", true),
            vehicleOptions = vehicleOptions,
            classOptions = classOptions,
        )
    }

    /**
     * The coordinates are interpolated with Kotlin's Double formatting, which always uses a dot
     * decimal separator; the place object is required.
     */
    suspend fun reverse(lat: Double, lng: Double): Place {
        val response = http.get("reverse-geocode.php?lat=$lat&lng=$lng")
        return parsePlace(response.getJSONObject("place"))
    }

    /**
     * Defaults to accuracy 0 and source booking_map, so callers outside the booking map should
     * pass their own source.
     */
    suspend fun reportClientLocation(lat: Double, lng: Double, accuracy: Float = 0f, source: String = "booking_map") {
        http.postJson(
            "app-api.php?action=client-location",
            JSONObject()
                .put("lat", lat)
                .put("lng", lng)
                .put("accuracy", accuracy)
                .put("source", source),
        )
    }

    /**
     * Both the query and the session token are URL-encoded. Unlike liveDrivers, a suggestion with
     * a zero coordinate is kept with a null point; callers then need placeDetails to resolve its
     * location.
     */
    suspend fun autocomplete(q: String, token: String): List<PlaceSuggestion> {
        val response = http.get("places-autocomplete.php?q=${enc(q)}&session_token=${enc(token)}")
        val array = response.optJSONArray("suggestions") ?: JSONArray()
        return (0 until array.length()).mapNotNull { index ->
            val item = array.optJSONObject(index) ?: return@mapNotNull null
            val lat = item.optDouble("lat", 0.0)
            val lng = item.optDouble("lng", 0.0)
            PlaceSuggestion(
                id = item.optString("place_id"),
                label = item.optString("main_text"),
                secondary = item.optString("secondary_text"),
                description = item.optString("description"),
                point = if (lat == 0.0 || lng == 0.0) null else LatLng(lat, lng),
            )
        }
    }

    /**
     * The place id is URL-encoded before it goes into the query string.
     */
    suspend fun placeDetails(id: String): Place {
        val response = http.get("place-details.php?place_id=${enc(id)}")
        return parsePlace(response.getJSONObject("place"))
    }

    /**
     * Shared by route and routeByCoordinates so both build quotes the same way. When decoding the
     * polyline yields zero or one point, the path falls back to a straight two-point line from
     * pickup to destination, so a map always has something to draw. The quote token is read from
     * the outer object, not from quote.
     */
    private fun routeQuoteFromJson(j: JSONObject, pickup: Place, destination: Place): RouteQuote {
        val quote = j.getJSONObject("quote")
        val encodedPolyline = quote.optString("encoded_polyline")
        val decodedPath = decodePolyline(encodedPolyline)
        return RouteQuote(
            distanceKm = quote.optDouble("distance_km"),
            durationMinutes = quote.optInt("duration_minutes"),
            price = quote.optString("price"),
            encodedPolyline = encodedPolyline,
            path = if (decodedPath.size <= 1) listOf(pickup.point, destination.point) else decodedPath,
            quoteToken = j.optString("quote_token"),
        )
    }

    /**
     * Sends place ids as well as coordinates in a JSON body. The same quote endpoint is used as
     * routeByCoordinates, which uses GET and omits place ids.
     */
    suspend fun route(vehicle: String, pickup: Place, destination: Place, serviceTier: String, vehicleType: String = ""): RouteQuote {
        val response = http.postJson(
            "route-quote.php",
            JSONObject()
                .put("channel", "mobile")
                .put("service_tier", serviceTier)
                .put("vehicle_type", vehicleType)
                .put("vehicle", vehicle)
                .put("pickup", pickup.label)
                .put("destination", destination.label)
                .put("pickup_place_id", pickup.id)
                .put("destination_place_id", destination.id)
                .put("pickup_lat", pickup.point.latitude)
                .put("pickup_lng", pickup.point.longitude)
                .put("destination_lat", destination.point.latitude)
                .put("destination_lng", destination.point.longitude),
        )
        return routeQuoteFromJson(response, pickup, destination)
    }

    /**
     * Coordinates are formatted with Locale.US and seven decimals, so 34.6841 becomes "34.6841000"
     * with a dot even on devices whose locale uses a comma. Each key and value is URL-encoded
     * before being joined with ampersands.
     */
    suspend fun routeByCoordinates(vehicle: String, pickup: Place, destination: Place, serviceTier: String, vehicleType: String = ""): RouteQuote {
        val params = listOf(
            "channel" to "mobile",
            "service_tier" to serviceTier,
            "vehicle_type" to vehicleType,
            "vehicle" to vehicle,
            "pickup" to pickup.label,
            "destination" to destination.label,
            "pickup_lat" to String.format(Locale.US, "%.7f", pickup.point.latitude),
            "pickup_lng" to String.format(Locale.US, "%.7f", pickup.point.longitude),
            "destination_lat" to String.format(Locale.US, "%.7f", destination.point.latitude),
            "destination_lng" to String.format(Locale.US, "%.7f", destination.point.longitude),
        )
        val query = params.joinToString("&") { (key, value) -> "${enc(key)}=${enc(value)}" }
        return routeQuoteFromJson(http.get("route-quote.php?$query"), pickup, destination)
    }

    /**
     * Picks a generic vehicle bucket from the type. "minivan7" matches exactly and "Minivan XL"
     * matches by substring, both giving "any:minivan7"; anything else, such as "sedan" or an empty
     * string, gives "any:sedan4". The class is passed on as serviceTier.
     */
    suspend fun routeDiscovery(pickup: Place, destination: Place, taxiClass: String, vehicleType: String): RouteQuote {
        val vehicle = if (vehicleType.equals("minivan7", ignoreCase = true) || vehicleType.contains("Minivan", ignoreCase = true)) {
            "any:minivan7"
        } else {
            "any:sedan4"
        }
        return route(vehicle, pickup, destination, taxiClass, vehicleType)
    }

    /**
     * timing defaults to now. Each vehicle object becomes an AvailableVehicle with defaults for
     * omitted fields: class economy/Economy, fares 0, eta 0 and offline.
     */
    suspend fun availableVehicles(taxiClass: String, vehicleType: String, pickup: Place, timing: String = "now"): List<AvailableVehicle> {
        val response = http.postJson(
            "app-api.php?action=available-vehicles",
            JSONObject()
                .put("vehicle_class", taxiClass)
                .put("vehicle_type", vehicleType)
                .put("pickup_lat", pickup.point.latitude)
                .put("pickup_lng", pickup.point.longitude)
                .put("timing", timing),
        )
        val array = response.optJSONArray("vehicles") ?: JSONArray()
        return (0 until array.length()).mapNotNull { index ->
            val item = array.optJSONObject(index) ?: return@mapNotNull null
            AvailableVehicle(
                value = item.optString("value"),
                driverId = item.optString("driver_id"),
                driverName = item.optString("driver_name"),
                driverPhone = item.optString("driver_phone"),
                driverProfileImage = item.optString("driver_profile_image"),
                vehicleType = item.optString("vehicle_type"),
                vehicleTypeName = item.optString("vehicle_type_name"),
                vehicleClass = item.optString("vehicle_class", "economy"),
                vehicleClassName = item.optString("vehicle_class_name", "Economy"),
                name = item.optString("name"),
                make = item.optString("make"),
                model = item.optString("model"),
                year = item.optString("year"),
                color = item.optString("color"),
                plate = item.optString("plate"),
                description = item.optString("description"),
                image = item.optString("image"),
                minimumFare = item.optDouble("minimum_fare", 0.0),
                baseFare = item.optDouble("base_fare", 0.0),
                perKm = item.optDouble("per_km", 0.0),
                online = item.optBoolean("online", false),
                live = item.optBoolean("live", false),
                distanceToPickupKm = item.optDouble("distance_to_pickup_km", -1.0),
                etaMinutes = item.optInt("eta_minutes", 0),
                ratingAverage = item.optDouble("rating_average", 0.0),
                ratingCount = item.optInt("rating_count", 0),
            )
        }
    }

    /**
     * Cancels by booking reference; nothing is returned.
     */
    suspend fun cancelBooking(reference: String) {
        http.postJson("app-api.php?action=booking-cancel", JSONObject().put("reference", reference))
    }

    /**
     * All fields are sent as strings. native_json is put after the caller's fields, so it
     * overwrites any value they supplied; the map `+` in the fallback likewise replaces an
     * existing key.
     */
    suspend fun createBooking(fields: Map<String, String>): String {
        val body = JSONObject()
        fields.forEach { (key, value) -> body.put(key, value) }
        body.put("native_json", "1")
        val response = try {
            http.postJson("app-api.php?action=booking-create", body)
        } catch (exception: ApiException) {
            // Older servers lack the app action; fall back to the form handler
            if ((exception.message ?: "").contains("Unknown app action", ignoreCase = true)) {
                val form = fields + ("native_json" to "1")
                // Only the unknown-action error triggers the retry; any other ApiException is
                // rethrown unchanged.
                http.postForm("booking-handler.php", form)
            } else {
                throw exception
            }
        }
        // Returns an empty string when the reply has no reference, so callers should check for
        // blank rather than null.
        return response.optString("reference")
    }

    /**
     * Two separate star values are sent, stars and trip_stars, plus a free-text comment.
     */
    suspend fun submitRating(reference: String, stars: Int, tripStars: Int, comment: String) {
        http.postJson(
            "app-api.php?action=rating-submit",
            JSONObject().put("reference", reference).put("stars", stars).put("trip_stars", tripStars).put("comment", comment),
        )
    }

    suspend fun markNotification(id: String) {
        http.postJson("app-api.php?action=mark-notification", JSONObject().put("id", id))
    }

    suspend fun setNotifications(enabled: Boolean) {
        http.postJson("app-api.php?action=notification-preference", JSONObject().put("enabled", enabled))
    }

    suspend fun updateProfile(name: String, email: String, phone: String) {
        http.postJson("app-api.php?action=profile-update", JSONObject().put("name", name).put("email", email).put("phone", phone))
    }

    /**
     * Returns the stored image reference from the reply, or an empty string when none is given.
     */
    suspend fun saveProfileImage(dataUrl: String): String {
        val response = http.postJson("app-api.php?action=profile-image-save", JSONObject().put("data_url", dataUrl))
        return response.optString("profile_image")
    }

    suspend fun deleteProfileImage() {
        http.postJson("app-api.php?action=profile-image-delete", JSONObject())
    }

    suspend fun supportSync(): SupportThread {
        val response = http.get("app-api.php?action=support-sync")
        return parseSupport(response.optJSONObject("support"))
    }

    /**
     * Attachment fields default to empty strings and are always sent; the refreshed thread comes
     * back so callers need not call supportSync again.
     */
    suspend fun supportSend(message: String, attachmentData: String = "", attachmentName: String = ""): SupportThread {
        val response = http.postJson(
            "app-api.php?action=support-send",
            JSONObject()
                .put("message", message)
                .put("attachment_data", attachmentData)
                .put("attachment_name", attachmentName),
        )
        return parseSupport(response.optJSONObject("support"))
    }

    /**
     * mode is passed through unchecked; attachments follow the same empty-string default as
     * supportSend.
     */
    suspend fun reportDriver(reference: String, mode: String, description: String, attachmentData: String = "", attachmentName: String = "") {
        http.postJson(
            "app-api.php?action=driver-report",
            JSONObject()
                .put("reference", reference)
                .put("mode", mode)
                .put("description", description)
                .put("attachment_data", attachmentData)
                .put("attachment_name", attachmentName),
        )
    }

    suspend fun sendChat(reference: String, message: String) {
        http.postJson("app-api.php?action=chat-send", JSONObject().put("reference", reference).put("message", message))
    }

    /**
     * The platform is fixed to android for every token.
     */
    suspend fun registerDeviceToken(token: String) {
        http.postJson("app-api.php?action=device-token", JSONObject().put("token", token).put("platform", "android"))
    }

    /**
     * Delegates to the client's shared encoder so query strings here are escaped the same way as
     * in SessionHttpClient.
     */
    private fun enc(v: String): String = SessionHttpClient.enc(v)
}
