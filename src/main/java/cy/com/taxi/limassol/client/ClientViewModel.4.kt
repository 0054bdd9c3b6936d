package cy.com.taxi.limassol.client

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.google.android.gms.maps.model.LatLng
import cy.com.taxi.limassol.shared.ApiException
import cy.com.taxi.limassol.shared.ClientApi
import cy.com.taxi.limassol.shared.Place
import cy.com.taxi.limassol.shared.PlaceSuggestion
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.launch

class ClientViewModel(application: Application) : AndroidViewModel(application) {
    private val api = ClientApi(application)
    /**
     * One session id for the view model's whole life, shared by autocomplete and place details.
     */
    private val placesSession = UUID.randomUUID().toString()

    // Falls back to a coordinate label when reverse geocoding fails for any reason.
    private suspend fun reverseOrCoordinateFallback(lat: Double, lng: Double, label: String): Place {
        // The Cyprus check runs before the try, so an outside point throws instead of getting a
        // coordinate label; the catch covers only the reverse lookup.
        val point = LatLng(lat, lng).takeIf { validCyprusPoint(it) }
            ?: throw ApiException("Choose a location in Cyprus.")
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
            val point = api.locationPoint(LocationSelection.CurrentIntent.LOCATION_MODE, promptIfMissing = true)
                ?: throw ApiException("Allow location access to use the current position.")
            require(validCyprusPoint(point)) { "Current location is outside Cyprus service area." }
            val suggestion = api.nearbyPlace(point.latitude, point.longitude)
            // A nearby named place is preferred over reverse geocoding, and only that case sets a
            // message.
            val place = suggestion?.let { Place(it.id, it.label, it.point) }
                ?: api.reverse(point.latitude, point.longitude)
            pickup = place
            pickupLabel = place.label
            route = null
            routeError = null
            message = if (suggestion != null) "Current pickup: ${suggestion.label}" else null
            onDone()
        }
    }

    fun mapTap(point: LatLng, forPickup: Boolean) = viewModelScope.launch {
        busy("maps") {
            if (!validCyprusPoint(point)) {
                message = "Choose a location inside Cyprus."
                // This leaves only the busy block, so the route and pickup stay unchanged.
                return@busy
            }
            val place = reverseOrCoordinateFallback(point.latitude, point.longitude, if (forPickup) "Pickup" else "Destination")
            if (forPickup) {
                pickup = place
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

    suspend fun searchPlaces(q: String): List<PlaceSuggestion> =
        api.autocomplete(q, placesSession)

    fun selectSuggestion(s: PlaceSuggestion, forPickup: Boolean, onDone: () -> Unit = {}) = viewModelScope.launch {
        busy("maps") {
            val detail = api.placeDetails(s.id, placesSession)
            if (forPickup) {
                pickup = detail
                pickupLabel = detail.label
                route = null
                routeError = null
                message = "Pickup: ${detail.label}"
                onDone()
            } else {
                destination = detail
                message = "Destination: ${detail.label}"
            }
        }
    }

    /**
     * A blank type falls back to the stored vehicle token, e.g. "any:minivan7" contains "minivan"
     * ignoring case and resolves to "minivan7"; anything unmatched is "sedan4".
     */
    private fun resolvedVehicleType(vehicleType: String = selectedVehicleTypeValue): String = when {
        vehicleType.ifBlank { selectedVehicleValue }.equals("minivan7", true) -> "minivan7"
        vehicleType.ifBlank { selectedVehicleValue }.contains("7 Seater", true) -> "minivan7"
        vehicleType.ifBlank { selectedVehicleValue }.contains("Minivan", true) -> "minivan7"
        else -> "sedan4"
    }

    private fun vehicleTokenForType(vehicleType: String = selectedVehicleTypeValue): String =
        if (resolvedVehicleType(vehicleType) == "minivan7") "any:minivan7" else "any:sedan4"

    fun selectTaxiClass(className: String) {
        selectedClassValue = className
        selectedVehicleTypeValue = ""
        selectedVehicleValue = ""
        availableVehicles = emptyList()
    }

    fun selectVehicleType(vehicleType: String) {
        // Any input not matching a minivan form becomes "sedan4".
        selectedVehicleTypeValue = when {
            vehicleType.equals("minivan7", true) -> "minivan7"
            vehicleType.contains("7 Seater", true) -> "minivan7"
            vehicleType.contains("Minivan", true) -> "minivan7"
            else -> "sedan4"
        }
        // Runs after the assignment above, so the default argument reads the new type.
        selectedVehicleValue = vehicleTokenForType()
        availableVehicles = emptyList()
    }

    fun clearVehicleSelection() {
        selectedVehicleTypeValue = ""
        selectedVehicleValue = ""
        availableVehicles = emptyList()
    }

    fun clearRouteOnly() {
        availableVehicles = emptyList()
        // The token is rebuilt only when a type is chosen; otherwise the vehicle selection stays
        // as it is.
        if (selectedVehicleTypeValue.isNotBlank()) selectedVehicleValue = vehicleTokenForType()
    }

    fun resetBookingOptionsKeepLocations() {
        selectedClassValue = ""
        selectedVehicleTypeValue = ""
        selectedVehicleValue = ""
        availableVehicles = emptyList()
    }

    fun resetBookingFlow() {
        resetBookingOptionsKeepLocations()
        pickup = null
        destination = null
        route = null
        routeError = null
    }

}
