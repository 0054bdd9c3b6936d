package cy.com.taxi.limassol.client

import androidx.lifecycle.viewModelScope
import androidx.test.core.app.ApplicationProvider
import com.google.android.gms.maps.model.LatLng
import cy.com.taxi.limassol.shared.DriverApi
import cy.com.taxi.limassol.shared.Place
import cy.com.taxi.limassol.shared.PlaceSuggestion
import cy.com.taxi.limassol.startBackend
import cy.com.taxi.limassol.stubs.ShadowLocationServices
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Places, booking options, booking, cancel, chat and rating through the ViewModel MainActivity creates. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowLocationServices::class], instrumentedPackages = ["com.google.android.gms.location"])
class ClientBookingTest {
    private val backend = startBackend()

    /** Runs a suspending action in the view model's scope, as the screen does, and gives its outcome. */
    private fun <T> ClientViewModel.call(block: suspend ClientViewModel.() -> T): Result<T> {
        var result: Result<T>? = null
        viewModelScope.launch { result = runCatching { block() } }
        waitUntil { result != null }
        return result!!
    }

    private fun ClientViewModel.signIn() = apply { login("client@taxi.test", "Client123!").settle() }
    private fun ClientViewModel.suggestion(q: String) = call { searchPlaces(q) }.getOrThrow().first()

    /** Limassol Marina to Larnaca airport, chosen from the search list. */
    private fun ClientViewModel.route() = apply {
        selectSuggestion(suggestion("Limassol Marina"), forPickup = true).settle()
        selectSuggestion(suggestion("Larnaca International"), forPickup = false).settle()
        assertNotNull(route)
    }

    private fun ClientViewModel.book() = call {
        var reference = ""
        createBookingAndNotify("", "", "Economy Class", "+357", "99111222", "", "", 1, 0, "", "cash", null, "Taxi") { reference = it }
        reference
    }

    /** The seeded driver, as the driver app would act. */
    private fun driver(block: suspend DriverApi.() -> Unit) = runBlocking {
        DriverApi(ApplicationProvider.getApplicationContext(), BuildConfig.API_URL).apply { login("driver@taxi.test", "Driver123!") }.block()
    }

    @Test
    fun placesFromSearchSuggestionsAndMapTaps() {
        val vm = startedClient()
        val found = vm.call { searchPlaces("Larnaca") }.getOrThrow()
        assertEquals(listOf("Larnaca International Airport", "Larnaca Marina", "Finikoudes Beach"), found.map { it.label })
        vm.selectSuggestion(found[0], forPickup = true).settle()
        assertEquals("Larnaca International Airport, Larnaca, Cyprus", vm.pickup?.label)
        // A point outside Cyprus is looked up by id; with both ends set the route follows.
        vm.selectSuggestion(PlaceSuggestion("cy-ledra-street", "Ledra", "", "Ledra", LatLng(51.5, -0.12)), forPickup = false).settle()
        assertEquals(LatLng(35.1725, 33.3617), vm.destination?.point)
        assertNotNull(vm.route)
        vm.selectSuggestion(PlaceSuggestion("", "Nowhere", "", "Nowhere", null), forPickup = false).settle()
        assertEquals("That address did not include a map position. Choose another suggestion, tap the map, or use your current location.", vm.error)
        assertEquals("cy-ledra-street", vm.destination?.id)
        // Map taps: the nearest known place, else a coordinate label; outside Cyprus only a message.
        vm.mapTap(LatLng(34.6701, 33.0420), forPickup = true).settle()
        assertEquals("Limassol Marina, Limassol, Cyprus", vm.pickup?.label)
        assertNull(vm.route)
        vm.mapTap(LatLng(35.5, 34.0), forPickup = false).settle()
        assertEquals("Destination (35.50000, 34.00000)", vm.destination?.label)
        vm.mapTap(LatLng(51.5, -0.12), forPickup = true).settle()
        assertEquals("Choose a location inside Cyprus.", vm.message)
        assertEquals("Limassol Marina, Limassol, Cyprus", vm.pickup?.label)
    }

    @Test
    fun discoveryQuotesAnUnresolvedPlaceFromItsCoordinatesAndShowsOtherRefusals() {
        val vm = startedClient().signIn().route()
        // A lookup cancelled on its way, as the screen's own is when the places change, leaves no error.
        vm.viewModelScope.launch { vm.recalcDiscovery() }.apply { cancel() }.settle()
        assertNull(vm.routeError)
        // Places are picked as the screen picks them (a lookup of its own would race the test's).
        // A place id the server can no longer resolve is quoted again from its coordinates.
        vm.selectSuggestion(PlaceSuggestion("expired-id", "Old pin", "", "Old pin", LatLng(34.70, 33.02)), forPickup = true).settle()
        assertNull(vm.routeError)
        assertNotNull(vm.route)
        // A server refusal that is not about the places is shown as it is.
        val airport = vm.destination!!
        vm.selectSuggestion(PlaceSuggestion(airport.id, airport.label, "", airport.label, airport.point), forPickup = true).settle()
        assertEquals("Pickup and destination are the same place.", vm.routeError)
        vm.pickup = Place("", "London", LatLng(51.5, -0.12))
        vm.call { recalcDiscovery() }
        assertEquals("Pickup or destination does not contain a valid Cyprus map position. Choose it again on the map.", vm.routeError)
        assertNull(vm.route)
    }

    @Test
    fun vehicleRulesAndResets() {
        val vm = startedClient()
        // The minivan: its id, or a name with "7 Seater" or "Minivan" in any case; anything else is the sedan.
        assertEquals(listOf("minivan7", "minivan7", "minivan7", "sedan4"),
            listOf("MINIVAN7", "7 Seater Van", "family minivan", "Van").map { vm.selectVehicleType(it); vm.selectedVehicleTypeValue })
        assertEquals("any:sedan4", vm.selectedVehicleValue)
        vm.selectedVehicleValue = "vehicle:301"
        vm.clearRouteOnly()
        assertEquals("any:sedan4", vm.selectedVehicleValue)
        vm.selectTaxiClass("Comfort Class")
        assertEquals("" to "", vm.selectedVehicleTypeValue to vm.selectedVehicleValue)
        vm.selectVehicleType("minivan7")
        vm.clearVehicleSelection()
        assertEquals(Triple("Comfort Class", "", ""), Triple(vm.selectedClassValue, vm.selectedVehicleTypeValue, vm.selectedVehicleValue))
        vm.pickup = Place("", "Here", LatLng(34.67, 33.04))
        vm.resetBookingOptionsKeepLocations()
        assertEquals("" to "Here", vm.selectedClassValue to vm.pickup?.label)
        vm.resetBookingFlow()
        assertNull(vm.pickup)
    }

    @Test
    fun bookingIsRefusedWithoutAccountOrPlacesAndSentWithoutAQuote() {
        val vm = startedClient()
        vm.createBooking().settle()
        assertEquals("Please sign in.", vm.error)
        vm.signIn().createBooking().settle()
        assertEquals("Choose pickup.", vm.error)
        vm.selectSuggestion(vm.suggestion("Limassol Marina"), forPickup = true).settle()
        vm.createBooking().settle()
        assertEquals("Choose destination.", vm.error)
        // A map tap leaves no quote until the screen asks for one: a booking made before it comes fetches one and sends its token.
        vm.mapTap(LatLng(34.8751, 33.6249), forPickup = false).settle()
        waitUntil { vm.route != null }
        vm.route = null
        vm.createBooking().settle()
        assertEquals(vm.route!!.quoteToken, backend.bookings.single().quote.token)
        assertEquals("pending" to vm.route!!.price, vm.bookings.single().let { it.status to it.price })
    }

    @Test
    fun cancelIsFreeWithinTheWindowThenCostsTheFee() {
        val vm = startedClient().signIn().route()
        val free = vm.book().getOrThrow()
        vm.cancelTrip(free).settle()
        assertEquals("Trip cancelled.", vm.message)
        assertEquals("cancelled", vm.bookings.single { it.reference == free }.status)
        assertEquals(25.0, vm.hub.wallet.balance, 0.0)
        backend.settings["client_cancel_free_seconds"] = 0
        val late = vm.book().getOrThrow()
        vm.cancelTrip(late).settle()
        assertEquals(20.0, vm.hub.wallet.balance, 0.0)
        vm.cancelTrip(late).settle()
        assertEquals("This booking is already cancelled.", vm.error)
    }

    @Test
    fun chatMessageShowsInTheBookingAfterTheRefresh() {
        val vm = startedClient().signIn().route()
        val reference = vm.book().getOrThrow()
        vm.sendChat(reference, "I am at gate 3").settle()
        assertEquals("Chat opens once a driver accepts the trip.", vm.error)
        driver { accept(reference) }
        vm.sendChat(reference, "I am at gate 3").settle()
        waitUntil { vm.bookings.single().chat.isNotEmpty() }
        assertEquals("client" to "I am at gate 3", vm.bookings.single().chat.single().let { it.senderType to it.message })
    }

    @Test
    fun tripCompletedBetweenSyncsPromptsRatingAndAnimatesOnce() {
        val vm = startedClient().signIn().route()
        val (first, second) = vm.book().getOrThrow() to vm.book().getOrThrow()
        fun complete(reference: String) {
            driver { accept(reference); startBooking(reference); finish(reference, "completed") }
            vm.refresh().settle()
        }
        complete(first)
        assertEquals(first to first, vm.completedRatingPrompt?.reference to vm.completedTripAnimation?.reference)
        assertNull(vm.pickup)
        vm.dismissCompletedTripAnimation()
        assertNull(vm.completedTripAnimation)
        vm.submitRating(first, 5, 4, "Smooth ride").settle()
        assertNull(vm.completedRatingPrompt)
        assertEquals(5 to 4, vm.bookings.single { it.reference == first }.clientRating!!.let { it.stars to it.tripStars })
        vm.submitRating(first, 5, 4, "Again").settle()
        assertEquals("You already rated this trip.", vm.error)
        complete(second)
        assertEquals(second, vm.completedRatingPrompt?.reference)
        vm.dismissCompletedRatingPrompt()
        assertNull(vm.completedRatingPrompt)
        // A first sync that already holds completed trips neither prompts nor animates.
        val fresh = startedClient()
        assertEquals(listOf("completed", "completed"), fresh.bookings.map { it.status })
        assertNull(fresh.completedRatingPrompt ?: fresh.completedTripAnimation)
    }
}
