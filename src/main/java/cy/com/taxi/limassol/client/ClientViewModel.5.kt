package cy.com.taxi.limassol.client

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import cy.com.taxi.limassol.shared.ApiException
import cy.com.taxi.limassol.shared.ClientApi
import cy.com.taxi.limassol.shared.Place
import cy.com.taxi.limassol.shared.RouteQuote

class ClientViewModel(application: Application) : AndroidViewModel(application) {
    internal val api = ClientApi(application)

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
            // Recovery is chosen by matching the error message text; any other ApiException is
            // rethrown unchanged.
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
                // Only a refreshed place with a valid Cyprus point replaces the stored pickup or
                // destination, so a bad lookup never overwrites a usable selection.
                if (validCyprusPoint(ra.point)) pickup = ra
                if (validCyprusPoint(rb.point)) destination = rb
                // Errors from this last attempt propagate to the caller.
                return api.routeByCoordinates(token, pickup ?: a, destination ?: b, serviceTier, resolvedType)
            }
        }
    }

    // Recomputes the route quote and the available vehicles for the current pickup and destination.
    internal suspend fun recalcDiscovery(timing: String) {
        // Clearing first means an early return never leaves a stale quote or vehicle list on
        // screen.
        setAvailableVehicles(emptyList())
        setRoute(null)
        setRouteError(null)
        val pickupPlace = pickup ?: return
        val destinationPlace = destination ?: return
        if (!validCyprusPoint(pickupPlace.point) || !validCyprusPoint(destinationPlace.point)) {
            setRouteError("Pickup or destination does not contain a valid Cyprus map position. Choose it again on the map.")
            return
        }
        val tier = selectedClassValue.ifBlank { "Economy Class" }
        val vehicleFamily = if (selectedVehicleTypeValue.isBlank()) "sedan4" else resolvedVehicleType()
        val vehicleToken = vehicleTokenForType(vehicleFamily)
        if (selectedVehicleTypeValue.isNotBlank()) setSelectedVehicleValue(vehicleToken)

        val routeResult = runCatching {
            routeWithRecovery(vehicleToken, pickupPlace, destinationPlace, tier, vehicleFamily)
        }
        routeResult.onFailure {
            // A route failure is recorded but does not stop the vehicle lookup below.
            setRouteError(it.message.orEmpty().ifBlank { "Route and fare will be calculated again before payment." })
        }
        setRoute(routeResult.getOrNull())

        // Without both class and type chosen, only the quote (with default tier and family) is
        // computed.
        if (selectedClassValue.isBlank() || selectedVehicleTypeValue.isBlank()) return

        val vehicles = runCatching {
            // Prefers pickup as refreshed during route recovery.
            api.availableVehicles(selectedClassValue, vehicleFamily, pickup ?: pickupPlace, timing)
        }.getOrDefault(emptyList())
        setAvailableVehicles(vehicles)
    }

}
