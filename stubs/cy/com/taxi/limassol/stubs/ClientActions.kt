/*
 * Stand-in for the unavailable taxi backend (see StubBackend.kt): the client's app-api.php
 * actions, and route-quote.php, places-autocomplete.php, place-details.php and
 * reverse-geocode.php computed from the shipped places and fares.
 */
package cy.com.taxi.limassol.stubs

import java.time.LocalDateTime
import java.time.YearMonth
import java.time.ZoneId
import org.json.JSONObject

private val CYPRUS = ZoneId.of("Europe/Nicosia")

internal fun StubBackend.clientAction(action: String, r: Req): JSONObject = when (action) {
    "register" -> {
        if (!flag("client_registration_enabled")) fail(403, "Registration is closed.")
        val name = r.need("name", "Your name")
        val email = validEmail(r)
        val phone = r.need("phone", "A phone number")
        val password = newPassword(r, "password")
        if (clients.find(email) != null) fail(409, "An account with this email already exists. Sign in instead.")
        val inviter = r.str("invite_code").takeIf { it.isNotBlank() }?.let { code ->
            clients.accounts.firstOrNull { it.inviteCode.equals(code, true) } ?: fail(422, "That invite code is not valid.")
        }
        val c = Client(nextId(""), name, email, phone, password).apply { verified = !flag("client_email_verification_required") }
        clients.accounts += c
        inviter?.let { it.inviteUses++ }
        if (!c.verified) sendCode(c)
        obj("verification_required" to !c.verified, "client_id" to c.id, "email" to c.email,
            "message" to if (c.verified) "Account created. Sign in with your password." else "We sent a 6-digit code to ${c.email}. Enter it to finish registration.")
    }
    "verify-registration" -> {
        val c = clientById(r)
        if (c.verified) fail(409, "This email is already verified. Sign in with your password.")
        if (r.str("code") != c.verificationCode) fail(422, "That code is not correct. Check the 6-digit code we emailed you.")
        c.verified = true
        c.verificationCode = ""
        notify(c, "Welcome", "Your email is verified. Book your first ride any time.")
        signIn(r, clients, c)
        obj("user" to clientJson(c), "message" to "Email verified.")
    }
    "resend-verification" -> {
        val c = clientById(r)
        if (!c.verified) sendCode(c)
        obj("client_id" to c.id, "email" to c.email,
            "message" to if (c.verified) "${c.email} is already verified." else "We sent a new 6-digit code to ${c.email}.")
    }
    "login" -> {
        val c = clients.find(r.str("email"))
        if (c == null || c.password != r.body.optString("password")) fail(401, "Incorrect email or password.")
        signIn(r, clients, c)
        if (!c.verified) sendCode(c)
        obj("user" to clientJson(c), "verification_required" to !c.verified, "client_id" to c.id, "email" to c.email,
            "message" to if (c.verified) "Welcome back, ${c.name}." else "Verify your email: enter the 6-digit code we sent to ${c.email}.")
    }
    "sync" -> {
        val c = verifiedClient(r)
        obj("user" to clientJson(c), "settings" to settingsJson(),
            "bookings" to bookings.filter { it.client == c }.reversed().map { bookingJson(it, null) },
            "notifications" to noticesJson(c), "account_hub" to hubJson(c), "support" to supportJson(clients, c))
    }
    "account-hub" -> obj("hub" to hubJson(verifiedClient(r)))
    "address-save", "address-delete", "card-save", "card-delete", "card-default" -> {
        val c = verifiedClient(r)
        editHub(c, action, r)
        obj("hub" to hubJson(c))
    }
    "wallet-topup-request" -> {
        val c = verifiedClient(r)
        val amount = money(r.num("amount") ?: 0.0)
        if (amount < 1 || amount > 500) fail(422, "Enter an amount between €1 and €500.")
        c.topups += Topup(nextId("t"), amount, r.str("method").ifBlank { "card" })
        notify(c, "Add Money request received", "Your request to add ${euro(amount)} is waiting for review.", source = "wallet")
        obj("message" to "Add Money request sent for review.", "hub" to hubJson(c))
    }
    "identity-submit" -> {
        val c = verifiedClient(r)
        val legalName = r.need("legal_name", "Your legal name")
        r.need("document_type", "The document type")
        listOf("front" to "the front of your identity document", "back" to "the back of your identity document", "selfie" to "a clear photo of your face")
            .filter { (part, _) -> flag("client_identity_require_$part") && !r.str("${part}_data_url").startsWith("data:image/") }
            .firstOrNull()?.let { fail(422, "Upload ${it.second}.") }
        c.identityName = legalName
        c.identityStatus = "pending"
        notify(c, "Identity verification submitted", "Your documents are waiting for manual review.", source = "identity")
        obj("message" to "Identity verification submitted for manual review.", "identity_status" to c.identityStatus)
    }
    "live-drivers" -> {
        clients.require(r)
        val online = if (flag("app_map_show_live_drivers")) drivers.accounts.filter { it.online && it.location != null } else emptyList()
        obj("drivers" to online.map {
            obj("id" to it.id, "lat" to it.location!!.lat, "lng" to it.location!!.lng, "bearing" to it.bearing,
                "speed" to it.speed, "updated_at" to stamp(it.locationAt))
        })
    }
    "booking-config" -> obj(
        "vehicles" to VEHICLE_TYPES.map { it.name },
        "services" to listOf("taxi" to "Taxi", "package" to "Package", "food" to "Food").filter { flag("client_service_${it.first}_enabled") }.map { it.second },
        "payment_methods" to paymentMethods(),
        "payments_enabled" to flag("client_feature_payments"),
        "vehicle_options" to VEHICLE_TYPES.map {
            obj("id" to it.id, "title" to it.name, "value" to "any:${it.id}", "descriptor" to "${it.capacity} seats",
                "subtitle" to it.subtitle, "image" to "", "capacity" to it.capacity)
        },
        "class_options" to CLASSES.map {
            obj("id" to it.id, "name" to it.name, "description" to it.description, "badge" to it.badge,
                "minimum_fare" to it.minimumFare, "base_fare" to it.baseFare, "per_km" to it.perKm)
        },
    )
    "client-location" -> {
        val c = clients.require(r)
        c.location = point(r, "lat", "lng") ?: fail(422, "A valid lat and lng are required.")
        c.locationAt = nowMs()
        obj("message" to "Location saved.")
    }
    "available-vehicles" -> {
        clients.require(r)
        val cls = taxiClass(r.str("vehicle_class")) ?: fail(422, "Unknown taxi class: ${r.str("vehicle_class")}.")
        val type = vehicleType(r.str("vehicle_type"))
        val pickup = point(r, "pickup_lat", "pickup_lng") ?: fail(422, "Choose a pickup point first.")
        val found = if (!flag("client_available_vehicles_enabled")) emptyList() else drivers.accounts
            .filter { it.online && it.approved && it.location != null }
            .flatMap { d -> d.vehicles.filter { it.type == type && cls in it.classes }.map { d to it } }
            .sortedBy { greatCircleKm(it.first.location!!, pickup) }
            .take(number("client_available_vehicle_limit").toInt())
        obj("vehicles" to found.map { (d, v) ->
            val km = roadKm(d.location!!, pickup)
            obj("value" to "vehicle:${v.id}", "driver_id" to d.id, "driver_name" to d.name, "driver_phone" to d.phone,
                "driver_profile_image" to d.profileImage, "vehicle_type" to v.type.id, "vehicle_type_name" to v.type.name,
                "vehicle_class" to cls.id, "vehicle_class_name" to cls.name, "name" to cls.name, "make" to v.make, "model" to v.model,
                "year" to v.year, "color" to v.color, "plate" to v.plate, "description" to "${v.color} ${v.name}", "image" to "",
                "minimum_fare" to cls.minimumFare, "base_fare" to cls.baseFare, "per_km" to cls.perKm, "online" to d.online,
                "live" to isLive(d), "distance_to_pickup_km" to km, "eta_minutes" to driveMinutes(km),
                "rating_average" to d.ratingAverage(), "rating_count" to d.ratings.size)
        })
    }
    "booking-create" -> createBooking(verifiedClient(r), r)
    "booking-cancel" -> {
        val c = verifiedClient(r)
        val b = ownBooking(c, r)
        if (b.final) fail(409, "This booking is already ${b.status}.")
        if (b.onBoard) fail(409, "The trip is under way and can no longer be cancelled.")
        val fee = if (nowMs() - b.createdAt <= number("client_cancel_free_seconds") * 1000) 0.0 else money(number("client_cancel_fee"))
        b.status = "cancelled"
        b.reason = "Cancelled by the client"
        b.finishedAt = nowMs()
        b.cancelFeeCharged = fee
        if (fee > 0) charge(c, fee, "cancellation_fee", "Cancellation fee ${b.reference}", b.reference)
        val text = if (fee > 0) "Booking ${b.reference} cancelled. A cancellation fee of ${euro(fee)} applies." else "Booking ${b.reference} cancelled free of charge."
        notify(c, "Booking cancelled", text, b.reference, "booking")
        b.driver?.let { notify(it, "Trip cancelled", "${c.name} cancelled ${b.reference}.", b.reference, "booking") }
        obj("message" to text)
    }
    "rating-submit" -> {
        val c = verifiedClient(r)
        val b = ownBooking(c, r)
        val d = b.driver
        if (b.status != "completed" || d == null) fail(409, "You can rate a trip once it is completed.")
        if (b.clientRating != null) fail(409, "You already rated this trip.")
        val stars = stars(r, "stars")
        b.clientRating = Rating(b.reference, stars, if (r.str("trip_stars").isBlank()) stars else stars(r, "trip_stars"), r.str("comment"), c.name)
        d.ratings += b.clientRating!!
        notify(d, "New rating", "${c.name} rated ${b.reference} with $stars stars.", b.reference, "rating")
        obj("message" to "Thanks for rating your trip.")
    }
    "mark-notification" -> {
        val notice = clients.require(r).notices.firstOrNull { it.id == r.str("id") } ?: fail(404, "Notification not found.")
        notice.read = true
        obj("message" to "Marked as read.")
    }
    "driver-report" -> {
        val c = verifiedClient(r)
        val b = ownBooking(c, r)
        val d = b.driver ?: fail(409, "This booking has no driver to report.")
        val mode = r.str("mode").ifBlank { "report" }
        val description = if (mode == "callback") r.str("description") else r.need("description", "A description")
        if (r.str("attachment_data").isNotBlank() && !r.str("attachment_data").startsWith("data:")) fail(422, "The attachment could not be read.")
        reports += "${b.reference} $mode by client ${c.id} about driver ${d.id}: $description ${r.str("attachment_name")}".trim()
        val text = if (mode == "callback") "Customer Support will call you back shortly about ${b.reference}." else "Your report about ${b.reference} was sent privately to Customer Support."
        notify(c, if (mode == "callback") "Callback requested" else "Report received", text, b.reference, "support")
        obj("message" to text)
    }
    "chat-send" -> {
        val c = verifiedClient(r)
        val b = ownBooking(c, r)
        val d = b.driver ?: fail(409, "Chat opens once a driver accepts the trip.")
        if (b.final) fail(409, "This trip has ended; the chat is closed.")
        val text = r.need("message", "A message")
        b.chat += Msg(nextId("m"), "client", c.name, text)
        notify(d, "Message from ${c.name}", text, b.reference, "chat")
        obj("message" to "Sent.")
    }
    else -> accountAction(clients, action, r, "user") { clientJson(it) } ?: fail(404, "Unknown app action: $action")
}

private fun StubBackend.sendCode(c: Client) {
    c.verificationCode = code6()
    mail(c.email, "Verify your email", "Hello ${c.name}, your verification code is ${c.verificationCode}.")
}

private fun StubBackend.clientById(r: Req) =
    clients.accounts.firstOrNull { it.id == r.str("client_id") } ?: fail(404, "Registration not found. Register again.")

/** The signed-in client; the email-verification gate refuses an unverified one. */
private fun StubBackend.verifiedClient(r: Req): Client = clients.require(r).also {
    if (!it.verified) fail(403, "Please verify your email with the 6-digit code we sent to ${it.email} before using the app.")
}

private fun StubBackend.ownBooking(c: Client, r: Req) =
    bookings.firstOrNull { it.client == c && it.reference.equals(r.str("reference"), true) } ?: fail(404, "Booking not found.")

internal fun stars(r: Req, key: String) = (r.num(key) ?: 0.0).toInt().also { if (it !in 1..5) fail(422, "Choose 1 to 5 stars.") }

private fun StubBackend.paymentMethods() = listOf("cash", "card", "wallet").filter { flag("client_payment_${it}_enabled") }

internal fun StubBackend.charge(c: Client, amount: Double, type: String, description: String, reference: String) {
    c.walletBalance = money(c.walletBalance - amount)
    c.walletTx += WalletTx(nextId("tx"), -amount, type, description, reference, c.walletBalance)
}

internal fun point(r: Req, latKey: String, lngKey: String): Pt? {
    val lat = r.num(latKey) ?: return null
    val lng = r.num(lngKey) ?: return null
    return if (lat == 0.0 || lng == 0.0 || lat !in -90.0..90.0 || lng !in -180.0..180.0) null else Pt(lat, lng)
}

internal fun StubBackend.clientJson(c: Client) = obj(
    "id" to c.id, "name" to c.name, "email" to c.email, "phone" to c.phone, "notifications_enabled" to c.notificationsEnabled,
    "profile_image" to c.profileImage, "identity_status" to c.identityStatus, "email_verified" to c.verified,
    "account_type" to "client", "rating_average" to c.ratingAverage(), "rating_count" to c.ratings.size,
    "total_trips" to bookings.count { it.client == c && it.status == "completed" },
)

private fun StubBackend.hubJson(c: Client) = obj(
    "addresses" to c.addresses.map {
        obj("id" to it.id, "label" to it.label, "address" to it.address, "place_id" to it.placeId,
            "lat" to it.at.lat, "lng" to it.at.lng, "is_default" to it.isDefault)
    },
    "cards" to c.cards.map {
        obj("id" to it.id, "nickname" to it.nickname, "brand" to it.brand, "last4" to it.last4,
            "exp_month" to it.expMonth, "exp_year" to it.expYear, "is_default" to it.isDefault, "has_token" to false)
    },
    "wallet" to obj("currency" to "EUR", "balance" to c.walletBalance,
        "transactions" to c.walletTx.reversed().map {
            obj("id" to it.id, "amount" to it.amount, "type" to it.type, "description" to it.description,
                "reference" to it.reference, "created_at" to stamp(it.createdAt), "balance_after" to it.balanceAfter)
        },
        "topup_requests" to c.topups.reversed().map {
            obj("id" to it.id, "amount" to it.amount, "method" to it.method, "status" to it.status, "created_at" to stamp(it.createdAt))
        }),
    "invite" to obj("code" to c.inviteCode, "uses" to c.inviteUses,
        "share_text" to "Ride with ${settings["client_app_name"]}: sign up with my code ${c.inviteCode}.",
        "share_url" to "$baseUrl/invite/${c.inviteCode}"),
)

/** address-save / -delete and card-save / -delete / -default; one default address and one default card. */
private fun StubBackend.editHub(c: Client, action: String, r: Req) {
    val id = r.str("id")
    when (action) {
        "address-save" -> {
            val label = r.need("label", "A label")
            val address = r.need("address", "The address")
            val at = point(r, "lat", "lng") ?: PLACES.firstOrNull { it.id == r.str("place_id") }?.at
            if (at == null || !inCyprus(at)) fail(422, "Choose an address in Cyprus.")
            val a = if (id.isBlank()) Address(nextId("a"), label, address, "", at, false).also { c.addresses += it }
            else c.addresses.firstOrNull { it.id == id } ?: fail(404, "Address not found.")
            a.label = label; a.address = address; a.placeId = r.str("place_id"); a.at = at
            if (r.bool("is_default") || c.addresses.size == 1) c.addresses.forEach { it.isDefault = it === a }
        }
        "address-delete" -> {
            if (!c.addresses.removeIf { it.id == id }) fail(404, "Address not found.")
            if (c.addresses.none { it.isDefault }) c.addresses.firstOrNull()?.isDefault = true
        }
        "card-save" -> {
            val last4 = r.str("last4").also { if (!Regex("\\d{4}").matches(it)) fail(422, "Enter the last 4 digits of the card.") }
            val month = (r.num("exp_month") ?: 0.0).toInt().also { if (it !in 1..12) fail(422, "Enter a valid expiry month.") }
            val year = (r.num("exp_year") ?: 0.0).toInt().let { if (it in 0..99) it + 2000 else it }
            if (YearMonth.of(year, month).isBefore(YearMonth.now(CYPRUS))) fail(422, "This card has expired.")
            val brand = r.str("brand").ifBlank { "Card" }
            val card = if (id.isBlank()) Card(nextId("card"), "", brand, last4, month, year, false).also { c.cards += it }
            else c.cards.firstOrNull { it.id == id } ?: fail(404, "Card not found.")
            card.nickname = r.str("nickname").ifBlank { "$brand •••• $last4" }
            card.brand = brand; card.last4 = last4; card.expMonth = month; card.expYear = year
            if (r.bool("is_default") || c.cards.size == 1) c.cards.forEach { it.isDefault = it === card }
        }
        "card-delete" -> {
            if (!c.cards.removeIf { it.id == id }) fail(404, "Card not found.")
            if (c.cards.none { it.isDefault }) c.cards.firstOrNull()?.isDefault = true
        }
        "card-default" -> {
            val card = c.cards.firstOrNull { it.id == id } ?: fail(404, "Card not found.")
            c.cards.forEach { it.isDefault = it === card }
        }
    }
}

// --- booking ---------------------------------------------------------------------------------

private fun StubBackend.createBooking(c: Client, r: Req): JSONObject {
    val pickup = r.need("pickup", "Pickup")
    val destination = r.need("destination", "Destination")
    val q = quotes[r.str("route_quote_token")] ?: quote(r)
    val preferred = r.str("vehicle").takeIf { it.startsWith("vehicle:") }?.removePrefix("vehicle:")
    if (preferred != null && drivers.accounts.none { d -> d.vehicles.any { it.id == preferred && it.type == q.type } }) {
        fail(422, "The chosen vehicle is no longer available. Choose another one.")
    }
    val passengers = r.str("passengers").toIntOrNull() ?: 1
    if (passengers < 1) fail(422, "At least one passenger is required.")
    if (passengers > q.type.capacity) fail(422, "A ${q.type.name} takes at most ${q.type.capacity} passengers.")
    val payment = r.str("payment_method").lowercase().ifBlank { "cash" }
    if (payment !in paymentMethods()) fail(422, "Payment by $payment is not available.")
    if (payment == "card" && c.cards.none { it.id == r.str("payment_card_id") || it.isDefault }) fail(422, "Add a payment card first or choose cash.")
    if (payment == "wallet" && c.walletBalance < q.fare) {
        fail(422, "Your wallet balance (${euro(c.walletBalance)}) does not cover this ride (${euro(q.fare)}).")
    }
    val now = LocalDateTime.now(CYPRUS)
    val b = Booking("LTC-" + nextId(""), c, q, pickup, destination).apply {
        pickupDate = r.str("pickup_date").ifBlank { now.toLocalDate().toString() }
        pickupTime = r.str("pickup_time").ifBlank { now.toLocalTime().toString().take(5) }
        this.passengers = passengers
        bags = r.str("bags").toIntOrNull() ?: 0
        notes = r.str("notes")
        phone = (r.str("country_code") + " " + r.str("phone")).trim().ifBlank { c.phone }
        this.payment = payment
        paymentCardId = r.str("payment_card_id")
        serviceType = r.str("service_type").ifBlank { "Taxi" }
        preferredVehicleId = preferred.orEmpty()
    }
    bookings += b
    val route = "$pickup → $destination, ${euro(q.fare)}"
    notify(c, "Booking received", "${b.reference}: $route. We are finding you a driver.", b.reference, "booking")
    drivers.accounts.filter { it.online && offeredTo(b, it) }
        .forEach { notify(it, "New ride request", "${b.reference}: $route.", b.reference, "dispatch") }
    return obj("reference" to b.reference, "message" to "Booking ${b.reference} received.")
}

// --- places and route quotes -----------------------------------------------------------------

/** A point from the place id (an unknown id is refused), else the coordinates, else a listed place's name. */
private fun resolve(r: Req, side: String): Pt {
    if (r.str("${side}_place_id").isNotBlank()) PLACES.firstOrNull { it.id == r.str("${side}_place_id") }?.let { return it.at } ?: unresolved(side)
    point(r, "${side}_lat", "${side}_lng")?.let {
        if (!inCyprus(it)) fail(422, "The $side map position is outside the Cyprus service area.")
        return it
    }
    val label = r.str(side)
    PLACES.firstOrNull { label.isNotBlank() && (it.address.equals(label, true) || it.label.equals(label, true)) }?.let { return it.at }
    unresolved(side)
}

private fun unresolved(side: String): Nothing =
    fail(422, "We could not resolve one of the selected addresses ($side). Choose it again on the map.")

/** Great-circle distance times the road factor, the class's fares, a polyline of the two points. */
internal fun StubBackend.quote(r: Req): Quote {
    val from = resolve(r, "pickup")
    val to = resolve(r, "destination")
    val cls = taxiClass(r.str("service_tier")) ?: fail(422, "Unknown taxi class: ${r.str("service_tier")}.")
    val type = vehicleType(r.str("vehicle_type").ifBlank { r.str("vehicle") })
    val km = roadKm(from, to)
    if (km < 0.2) fail(422, "Pickup and destination are the same place.")
    return Quote(token(), from, to, km, driveMinutes(km), cls, type).also { quotes[it.token] = it }
}

internal fun StubBackend.routeQuote(r: Req): JSONObject = quote(r).let { q ->
    obj("quote" to obj("distance_km" to q.km, "duration_minutes" to q.minutes, "price" to euro(q.fare),
        "encoded_polyline" to q.polyline), "quote_token" to q.token)
}

internal fun autocomplete(r: Req): JSONObject {
    val q = r.str("q")
    val found = if (q.length < 2) emptyList() else PLACES.filter { it.address.contains(q, true) }
        .sortedBy { if (it.label.startsWith(q, true)) 0 else 1 }.take(8)
    return obj("suggestions" to found.map {
        obj("place_id" to it.id, "main_text" to it.label, "secondary_text" to it.secondary,
            "description" to it.address, "lat" to it.at.lat, "lng" to it.at.lng)
    })
}

private fun placeJson(p: StubPlace) = obj("place" to obj("id" to p.id, "displayName" to p.label,
    "formattedAddress" to p.address, "location" to obj("lat" to p.at.lat, "lng" to p.at.lng)))

internal fun placeDetails(r: Req): JSONObject =
    placeJson(PLACES.firstOrNull { it.id == r.need("place_id", "place_id") } ?: fail(404, "Place not found."))

internal fun reverseGeocode(r: Req): JSONObject {
    val at = point(r, "lat", "lng") ?: fail(400, "Valid lat and lng are required.")
    val nearest = PLACES.minBy { greatCircleKm(it.at, at) }
    if (greatCircleKm(nearest.at, at) > 5.0) fail(404, "No known place within 5 km of this point.")
    return placeJson(nearest)
}
