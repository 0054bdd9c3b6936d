/*
 * Stand-in for the unavailable taxi backend (see StubBackend.kt): the driver's
 * driver/app-api.php actions, and the booking JSON that both the client's and the driver's sync
 * carry. A booking a client creates is the one offered here, accepted, started, progressed and
 * finished; each step leaves a notice for the client.
 */
package cy.com.taxi.limassol.stubs

import org.json.JSONObject

internal fun StubBackend.driverAction(action: String, r: Req): JSONObject = when (action) {
    "login" -> {
        val d = drivers.find(r.str("identifier"))
        if (d == null || d.password != r.body.optString("password")) fail(401, "Incorrect email or password.")
        if (!d.approved) fail(403, "Your driver account is waiting for approval.")
        signIn(r, drivers, d)
        obj("driver" to driverJson(d), "message" to "Welcome back, ${d.name}.")
    }
    "register" -> {
        if (!flag("driver_registration_enabled")) fail(403, "Driver registration is closed.")
        val name = r.need("name", "Your name")
        val email = validEmail(r)
        val phone = r.need("phone", "A phone number")
        val password = newPassword(r, "password")
        val vehicle = r.need("vehicle", "The vehicle")
        val plate = r.need("plate", "The plate number").uppercase()
        if (drivers.find(email) != null) fail(409, "A driver account with this email already exists.")
        val d = Driver(nextId(""), name, email, phone, password).apply {
            approved = driverApproval == "auto"
            vehicles += Vehicle(nextId(""), vehicle.substringBefore(' '), vehicle.substringAfter(' ', ""), "", "", plate, vehicleType(vehicle), CLASSES.take(1))
            activeVehicleId = vehicles[0].id
            activeClassId = CLASSES[0].id
        }
        drivers.accounts += d
        val message = if (d.approved) "Your driver account is active. You can sign in now." else "Your driver registration is waiting for approval."
        mail(d.email, "Your driver registration", "Hello ${d.name}. $message")
        obj("active" to d.approved, "pending" to !d.approved, "message" to message)
    }
    "sync" -> {
        val d = drivers.require(r)
        obj("driver" to driverJson(d), "settings" to settingsJson(),
            "bookings" to bookings.filter { it.driver == d || offeredTo(it, d) }.reversed().map { bookingJson(it, d) },
            "notifications" to noticesJson(d), "support" to supportJson(drivers, d),
            "expenses" to expensesJson(d), "withdrawals" to withdrawalsJson(d))
    }
    "availability" -> {
        val d = drivers.require(r)
        d.online = r.bool("online")
        obj("online" to d.online, "message" to if (d.online) "You are online." else "You are offline.")
    }
    "location" -> {
        val d = drivers.require(r)
        d.location = point(r, "lat", "lng") ?: fail(422, "A valid lat and lng are required.")
        d.locationAt = nowMs()
        d.bearing = r.num("bearing") ?: 0.0
        d.speed = r.num("speed") ?: 0.0
        obj("message" to "Location saved.")
    }
    "accept" -> {
        val d = drivers.require(r)
        val b = booking(r)
        if (b.driver == d) fail(409, "You already accepted this trip.")
        if (!offeredTo(b, d)) fail(409, "This trip is no longer available.")
        if (!d.online) fail(409, "Go online to accept trips.")
        val v = d.vehicles.firstOrNull { it.id == b.preferredVehicleId } ?: d.vehicle?.takeIf { it.type == b.quote.type }
            ?: d.vehicles.first { it.type == b.quote.type }
        b.driver = d
        b.vehicle = v
        b.status = "accepted"
        b.progress = "accepted"
        b.acceptedAt = nowMs()
        d.offers++
        d.accepted++
        notify(b.client, "Driver assigned", "${d.name} accepted ${b.reference} in a ${v.color} ${v.name} (${v.plate}).", b.reference, "booking")
        obj("message" to "Trip accepted.")
    }
    "start-booking" -> {
        val b = myTrip(r)
        if (b.status != "accepted") fail(409, "This trip cannot be started now (${b.status}).")
        start(b)
        obj("message" to "Trip started.")
    }
    "decline" -> {
        val d = drivers.require(r)
        val b = booking(r)
        if (!offeredTo(b, d)) fail(409, "This trip is no longer offered to you.")
        b.declinedBy += d.id
        d.offers++
        obj("message" to "Trip declined.")
    }
    "decline-booking" -> {
        val b = myTrip(r)
        if (b.final || b.onBoard) fail(409, "This trip can no longer be released.")
        val reason = r.need("reason", "A reason")
        val d = b.driver!!
        b.declinedBy += d.id
        b.driver = null; b.vehicle = null; b.status = "pending"; b.progress = ""; b.acceptedAt = 0; b.startedAt = 0
        notify(b.client, "Finding a new driver", "${d.name} released ${b.reference}; we are finding another driver.", b.reference, "booking")
        reports += "${b.reference} released by driver ${d.id}: $reason"
        obj("message" to "Trip released.")
    }
    "progress" -> {
        val b = myTrip(r)
        if (b.final) fail(409, "This trip is already ${b.status}.")
        val step = r.need("status", "The status")
        val text = PROGRESS_STEPS[step] ?: fail(422, "Unknown progress status: $step.")
        if (b.status == "accepted") start(b)
        b.progress = step
        notify(b.client, "Trip update", "${b.reference}: $text", b.reference, "booking")
        obj("message" to "Status updated.")
    }
    "trip-status" -> {
        val b = myTrip(r)
        val d = b.driver!!
        if (b.final) fail(409, "This trip is already ${b.status}.")
        when (val status = r.need("status", "The status")) {
            "completed" -> {
                if (b.status != "in_progress") fail(409, "Start the trip before completing it.")
                d.balance = money(d.balance + netPayout(b))
                if (b.payment == "wallet") charge(b.client, b.quote.fare, "ride", "Ride ${b.reference}", b.reference)
                notify(b.client, "Trip completed", "${b.reference} is complete. Fare: ${euro(b.quote.fare)}. Rate your driver.", b.reference, "booking")
            }
            "cancelled", "no_show" -> {
                b.reason = r.str("reason")
                val title = if (status == "no_show") "Marked as no-show" else "Trip cancelled by the driver"
                notify(b.client, title, "${b.reference}: ${b.reason.ifBlank { "no reason given" }}.", b.reference, "booking")
            }
            else -> fail(422, "Unknown trip status: $status.")
        }
        b.status = r.str("status")
        b.progress = b.status
        b.finishedAt = nowMs()
        obj("message" to "Trip ${b.status.replace('_', ' ')}.")
    }
    "expense-add" -> {
        val d = drivers.require(r)
        val amount = money(r.num("amount") ?: 0.0)
        if (amount <= 0 || amount > 10_000) fail(422, "Enter an amount above zero.")
        d.expenses += Expense(nextId("e"), amount, r.need("reason", "A reason"), r.str("description"))
        obj("expenses" to expensesJson(d), "message" to "Expense saved.")
    }
    "expense-delete" -> {
        val d = drivers.require(r)
        if (!d.expenses.removeIf { it.id == r.str("id") }) fail(404, "Expense not found.")
        obj("expenses" to expensesJson(d), "message" to "Expense deleted.")
    }
    "withdraw-request" -> {
        val d = drivers.require(r)
        if (!flag("driver_withdraw_enabled")) fail(403, "Withdrawals are not available.")
        val amount = money(r.num("amount") ?: 0.0)
        val available = money(d.balance - d.withdrawals.filter { it.status == "pending" }.sumOf { it.amount })
        if (amount < number("driver_withdraw_minimum")) fail(422, "The minimum withdrawal is ${euro(number("driver_withdraw_minimum"))}.")
        if (amount > available) fail(422, "You can withdraw up to ${euro(available)}.")
        d.withdrawals += Withdrawal(nextId("w"), amount, r.str("note"))
        notify(d, "Withdrawal requested", "Your request for ${euro(amount)} is waiting for review.", source = "earnings")
        obj("withdrawals" to withdrawalsJson(d), "message" to "Withdrawal requested.")
    }
    "vehicle-select" -> {
        val d = drivers.require(r)
        val v = d.vehicles.firstOrNull { it.id == r.str("vehicle_id") } ?: fail(404, "Vehicle not found.")
        val cls = if (r.str("vehicle_class").isBlank()) v.classes[0]
        else taxiClass(r.str("vehicle_class"))?.takeIf { it in v.classes } ?: fail(422, "This vehicle is not approved for that class.")
        if (r.str("vehicle_type").isNotBlank() && vehicleType(r.str("vehicle_type")) != v.type) fail(422, "This vehicle is a ${v.type.name}.")
        d.activeVehicleId = v.id
        d.activeClassId = cls.id
        obj("message" to "Now driving the ${v.name} as ${cls.name}.")
    }
    "chat-send" -> {
        val b = myTrip(r)
        if (b.final) fail(409, "This trip has ended; the chat is closed.")
        val text = r.need("message", "A message")
        b.chat += Msg(nextId("m"), "driver", b.driver!!.name, text)
        notify(b.client, "Message from ${b.driver!!.name}", text, b.reference, "chat")
        obj("message" to "Sent.")
    }
    "client-rate" -> {
        val b = myTrip(r)
        if (b.status != "completed") fail(409, "You can rate the passenger once the trip is completed.")
        if (b.driverRating != null) fail(409, "You already rated this passenger.")
        b.driverRating = Rating(b.reference, stars(r, "stars"), stars(r, "stars"), r.str("comment"), b.driver!!.name)
        b.client.ratings += b.driverRating!!
        obj("message" to "Passenger rated.")
    }
    else -> accountAction(drivers, action, r, "driver") { driverJson(it) } ?: fail(404, "Unknown app action: $action")
}

private fun StubBackend.booking(r: Req) =
    bookings.firstOrNull { it.reference.equals(r.str("reference"), true) } ?: fail(404, "Booking not found.")

private fun StubBackend.myTrip(r: Req): Booking {
    val d = drivers.require(r)
    return booking(r).also { if (it.driver != d) fail(403, "This trip is not assigned to you.") }
}

private fun StubBackend.start(b: Booking) {
    b.status = "in_progress"
    b.progress = "heading_pickup"
    b.startedAt = nowMs()
    notify(b.client, "Driver on the way", "${b.reference}: ${PROGRESS_STEPS["heading_pickup"]}", b.reference, "booking")
}

/** An open booking is offered to every driver with a vehicle of its type who has not declined it. */
internal fun offeredTo(b: Booking, d: Driver) = b.status == "pending" && b.driver == null && d.approved && d.id !in b.declinedBy &&
    d.vehicles.any { it.type == b.quote.type && (b.preferredVehicleId.isBlank() || it.id == b.preferredVehicleId) }

internal fun StubBackend.isLive(d: Driver) = d.online && nowMs() - d.locationAt <= number("app_map_driver_fresh_seconds") * 1000

private fun netPayout(b: Booking) = money(b.quote.fare - commission(b))
private fun commission(b: Booking) = money(b.quote.fare * (b.driver?.commissionPercent ?: 0.0) / 100)

/** One booking as the client (viewer null) or a driver sees it. */
internal fun StubBackend.bookingJson(b: Booking, viewer: Driver?): JSONObject {
    val q = b.quote
    val c = b.client
    val freeLeft = (number("client_cancel_free_seconds") - (nowMs() - b.createdAt) / 1000).toInt().coerceAtLeast(0)
    val json = obj(
        "reference" to b.reference, "status" to b.status, "pickup" to b.pickup, "destination" to b.destination,
        "pickup_date" to b.pickupDate, "pickup_time" to b.pickupTime, "passenger" to c.name, "phone" to b.phone,
        "vehicle" to q.type.name, "vehicle_type" to q.type.id, "vehicle_class" to q.cls.name, "service_tier" to q.cls.name,
        "service_type" to b.serviceType, "payment" to b.payment, "price" to euro(q.fare), "fare_amount" to q.fare,
        "duration" to q.minutes, "pickup_lat" to q.from.lat, "pickup_lng" to q.from.lng,
        "destination_lat" to q.to.lat, "destination_lng" to q.to.lng, "route_polyline" to q.polyline,
        "google_maps_url" to "https://www.google.com/maps/dir/?api=1&origin=${q.from.lat},${q.from.lng}&destination=${q.to.lat},${q.to.lng}",
        "driver_progress_status" to b.progress, "accepted_at" to stamp(b.acceptedAt), "driver_started" to (b.startedAt > 0),
        "driver_started_at" to stamp(b.startedAt), "final" to b.final,
        "driver_execution_status" to when { b.status == "completed" -> "completed"; b.startedAt > 0 -> "started"; else -> "not_started" },
        "dispatch_phase" to when (b.status) { "pending" -> "searching"; "accepted" -> "assigned"; "in_progress" -> "on_trip"; else -> b.status },
        "trip_chat" to chatJson(b), "client_rating" to ratingJson(b.clientRating), "driver_client_rating" to ratingJson(b.driverRating),
        "cancel_free_seconds_remaining" to if (b.final) 0 else freeLeft,
        "cancel_fee" to if (b.status == "cancelled") b.cancelFeeCharged else number("client_cancel_fee"),
        "can_client_cancel" to !(b.final || b.onBoard), "created_at" to stamp(b.createdAt),
    )
    val d = b.driver
    val v = b.vehicle
    if (d != null && v != null) {
        json.put("driver_id", d.id).put("driver_name", d.name).put("driver_phone", d.phone).put("driver_profile_image", d.profileImage)
            .put("driver_vehicle", "${v.color} ${v.name}".trim()).put("driver_plate", v.plate)
            .put("driver_profile", obj("rating_average" to d.ratingAverage(), "rating_count" to d.ratings.size))
        val at = d.location
        if (at != null && !b.final) {
            val age = ((nowMs() - d.locationAt) / 1000).toInt()
            val target = if (b.onBoard) "destination" else "pickup"
            val km = roadKm(at, if (b.onBoard) q.to else q.from)
            json.put("driver_location", obj("lat" to at.lat, "lng" to at.lng, "updated_at" to stamp(d.locationAt),
                "live" to isLive(d), "status" to if (isLive(d)) "live" else "stale", "age_seconds" to age))
                .put("driver_eta_minutes", driveMinutes(km)).put("driver_eta_distance_km", km).put("driver_eta_target", target)
                .put("live_route_polyline", encodePolyline(listOf(at, if (b.onBoard) q.to else q.from))).put("live_route_target", target)
                .put("live_route_distance_km", km).put("live_route_duration_minutes", driveMinutes(km))
                .put("live_route_updated_at", stamp(d.locationAt))
        }
    }
    if (viewer != null) {
        val mine = d == viewer
        json.put("open_queue", !mine).put("offer_status", if (mine) "accepted" else "offered").put("accepted_by_me", mine)
            .put("can_start", mine && b.status == "accepted").put("can_unassign", mine && !b.final && !b.onBoard)
            .put("unassign_locked_reason", if (mine && b.onBoard) "The passenger is on board." else "")
            .put("commission_type", "percent").put("commission_value", viewer.commissionPercent)
            .put("commission_amount", commission(b)).put("net_payout", netPayout(b))
            .put("client_profile", clientProfileJson(c))
        viewer.location?.let { json.put("minutes_to_pickup", driveMinutes(roadKm(it, q.from))) }
    }
    return json
}

private fun StubBackend.clientProfileJson(c: Client): JSONObject {
    val trips = bookings.filter { it.client == c }
    return obj(
        "id" to c.id, "name" to c.name, "phone" to c.phone, "profile_image_url" to c.profileImage,
        "identity_status" to c.identityStatus, "identity_verified" to (c.identityStatus == "verified"),
        "member_since" to stamp(c.createdAt).take(10), "completed_rides" to trips.count { it.status == "completed" },
        "total_rides" to trips.size, "cancelled_rides" to trips.count { it.status == "cancelled" },
        "account_status" to "Active", "business_account" to false,
        "account_age_days" to ((nowMs() - c.createdAt) / 86_400_000).toInt(),
        "rating" to obj("average" to c.ratingAverage(), "count" to c.ratings.size, "reviews" to c.ratings.map {
            obj("stars" to it.stars, "comment" to it.comment, "created_at" to stamp(it.createdAt),
                "reviewer_name" to it.reviewer, "reference" to it.reference)
        }),
    )
}

private fun StubBackend.driverJson(d: Driver): JSONObject {
    val v = d.vehicle
    return obj(
        "id" to d.id, "name" to d.name, "email" to d.email, "phone" to d.phone, "notifications_enabled" to d.notificationsEnabled,
        "online" to d.online, "vehicle" to v?.name, "plate" to v?.plate, "balance" to d.balance,
        "commission_type" to "percent", "commission_value" to d.commissionPercent, "profile_image" to d.profileImage,
        "rating_average" to d.ratingAverage(), "rating_count" to d.ratings.size,
        "acceptance_rate" to if (d.offers == 0) 0.0 else money(d.accepted * 100.0 / d.offers),
        "offers_count" to d.offers, "accepted_count" to d.accepted,
        "vehicle_classes" to v?.classes?.map { it.id }, "vehicle_class_names" to v?.classes?.map { it.name },
        "vehicle_type" to v?.type?.id, "vehicle_type_name" to v?.type?.name,
        "vehicles" to d.vehicles.map { vehicleJson(d, it) }, "active_vehicle_id" to d.activeVehicleId,
        "active_vehicle_class" to d.activeClassId, "warnings" to emptyList<Any>(),
        "total_trips" to bookings.count { it.driver == d && it.status == "completed" },
    )
}

private fun vehicleJson(d: Driver, v: Vehicle): JSONObject {
    val cls = v.classes.firstOrNull { it.id == d.activeClassId } ?: v.classes[0]
    return obj(
        "id" to v.id, "name" to v.name, "make" to v.make, "model" to v.model, "year" to v.year, "color" to v.color,
        "plate" to v.plate, "description" to "${v.color} ${v.name}, ${v.type.name}".trim(), "image" to "",
        "vehicle_type" to v.type.id, "vehicle_type_name" to v.type.name,
        "vehicle_classes" to v.classes.map { it.id }, "vehicle_class_names" to v.classes.map { it.name },
        "active" to true, "approved" to d.approved,
        "minimum_fare" to cls.minimumFare, "base_fare" to cls.baseFare, "per_km" to cls.perKm,
        "commission_type" to "percent", "commission_value" to d.commissionPercent,
    )
}

private fun expensesJson(d: Driver) = d.expenses.reversed().map {
    obj("id" to it.id, "amount" to it.amount, "currency" to "EUR", "reason" to it.reason,
        "description" to it.description, "created_at" to stamp(it.createdAt))
}

private fun withdrawalsJson(d: Driver) = d.withdrawals.reversed().map {
    obj("id" to it.id, "amount" to it.amount, "currency" to "EUR", "status" to it.status, "note" to it.note,
        "created_at" to stamp(it.createdAt), "updated_at" to stamp(it.createdAt))
}
