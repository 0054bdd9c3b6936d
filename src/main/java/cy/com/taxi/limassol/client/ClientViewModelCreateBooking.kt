/*
 * Books a trip from the view model's pickup and destination. It checks sign-in and both places,
 * settles the vehicle type and token, and reuses or fetches a route quote. It then posts every
 * field as strings, syncs state and passes the booking reference to the caller. The chosen type,
 * the vehicle and any newly fetched route are stored before the request, so they stay set even if
 * booking fails.
 */
package cy.com.taxi.limassol.client

import cy.com.taxi.limassol.shared.ApiException

internal suspend fun ClientViewModel.createBookingAndNotify(
    vehicleType: String,
    vehicle: String,
    serviceTier: String,
    countryCode: String,
    phone: String,
    date: String,
    time: String,
    passengers: Int,
    bags: Int,
    notes: String,
    payment: String,
    paymentCardId: String?,
    serviceType: String,
    onDone: (String) -> Unit,
) {
    // Each missing prerequisite throws ApiException with a user-facing message before any network
    // call.
    val account = user ?: throw ApiException("Please sign in.")
    val origin = pickup ?: throw ApiException("Choose pickup.")
    val dropoff = destination ?: throw ApiException("Choose destination.")
    // The resolved type is kept in selectedVehicleTypeValue and feeds the token fallback below.
    val preferredType = resolvedVehicleType(vehicleType).also { selectedVehicleTypeValue = it }
    // A blank or whitespace-only vehicle is replaced by vehicleTokenForType(preferredType), and
    // the result is stored as well.
    val selectedVehicle = vehicle.ifBlank { vehicleTokenForType(preferredType) }.also { selectedVehicleValue = it }
    // A cached route is reused as is. Only a null route triggers a fetch, which is then cached,
    // and its quoteToken is sent with the booking.
    val currentRoute = route ?: routeWithRecovery(
        token = selectedVehicle,
        a = origin,
        b = dropoff,
        serviceTier = serviceTier,
        resolvedType = preferredType,
    ).also { route = it }
    // The places sent are the ones the route was quoted for, even if pickup changed meanwhile.
    // Locale.US keeps a dot separator with seven decimals, e.g. 34.6786 becomes "34.6786000".
    val reference = api.createBooking(
        mapOf(
            "vehicle" to selectedVehicle,
            "vehicle_type" to preferredType,
            "name" to account.name,
            "country_code" to countryCode,
            "phone" to phone,
            "email" to account.email,
            "pickup" to origin.label,
            "destination" to dropoff.label,
            "pickup_date" to date,
            "pickup_time" to time,
            "passengers" to passengers.toString(),
            "bags" to bags.toString(),
            "child_seats" to "0",
            "flight_number" to "",
            "notes" to notes,
            "payment_method" to payment,
            "payment_card_id" to paymentCardId.orEmpty(),
            "consent" to "yes",
            "policies_accepted" to "yes",
            "route_quote_token" to currentRoute.quoteToken,
            "pickup_place_id" to origin.id,
            "destination_place_id" to dropoff.id,
            "pickup_lat" to String.format(java.util.Locale.US, "%.7f", origin.point.latitude),
            "pickup_lng" to String.format(java.util.Locale.US, "%.7f", origin.point.longitude),
            "destination_lat" to String.format(java.util.Locale.US, "%.7f", dropoff.point.latitude),
            "destination_lng" to String.format(java.util.Locale.US, "%.7f", dropoff.point.longitude),
            "coupon_code" to savedCoupon,
            "service_type" to serviceType,
            "service_tier" to serviceTier,
        ),
    )
    // The sync follows the booking so local state includes it. If either call throws, onDone is
    // never reached.
    applySync(api.sync())
    onDone(reference)
}
