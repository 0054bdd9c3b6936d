/*
 * Drives MainActivity through ScreenDriver against the backend stub, as a person would. One test
 * signs in and finds a ride booked through ClientApi in Rides and Inbox. The other books a
 * re-quoted class from the search list. Checks read the texts in the semantics tree and the
 * backend's quotes and bookings.
 */
package cy.com.taxi.limassol.client

import androidx.test.core.app.ApplicationProvider
import cy.com.taxi.limassol.shared.ClientApi
import cy.com.taxi.limassol.startBackend
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Each test gets a fresh backend, which is stopped after the test.
 */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val backend = startBackend()

    @After fun stop() = backend.stop()

    @Test
    fun opensOnTheSignInFormAndSigningInShowsTheAccountsRides() {
        // A ride of the seeded client, booked through the API (which then signs out again).
        val reference = runBlocking {
            // A ClientApi of its own, so the booking is made outside the screen's view model.
            val api = ClientApi(ApplicationProvider.getApplicationContext(), BuildConfig.API_URL)
            api.login("client@taxi.test", "Client123!")
            // Running logout inside also keeps the booking reference as the block's result.
            api.createBooking(mapOf("pickup" to "Limassol Marina", "destination" to "My Mall Limassol")).also { api.logout() }
        }
        val screen = ScreenDriver()
        screen.settle()
        // A signed-out start opens on the sign-in form.
        assertTrue(screen.texts().containsAll(listOf("Email", "Password", "Sign in")))

        screen.signIn().click("Rides")
        // Rides loads after the tab opens, so the test waits for the reference to appear.
        screen.settle { reference in screen.texts() }
        assertTrue(screen.texts().containsAll(listOf(reference, "Limassol Marina → My Mall Limassol")))
        // Its notice in the Inbox shows its title beside the badge.
        screen.click("Inbox")
        screen.settle()
        assertTrue(screen.texts().containsAll(listOf("Booking received", "RIDE")))
    }

    @Test
    fun aRideBookedFromTheSearchListShowsInRidesWithTheQuotedPrice() {
        val screen = ScreenDriver().apply { settle() }.signIn()
        screen.choose("Search pickup", "Marina", "Limassol Marina")
        screen.choose("Search destination", "Larnaca", "Larnaca International Airport")
        // A chosen class is quoted again, and that quote is the one booked.
        screen.click("Business Class")
        // Waits until the route's quote token is one the backend knows as Business Class, so the
        // earlier quote for the first class is not the one checked.
        screen.settle { screen.vm.route?.let { backend.quotes[it.quoteToken]?.cls?.name } == "Business Class" }
        val quote = screen.vm.route!!
        // The quote line ends with the minutes and then the quoted price.
        assertTrue(screen.texts().any { it.endsWith("min · ${quote.price}") })
        screen.click("Book")
        screen.settle()
        val booked = backend.bookings.single()
        // The booking keeps the same quote token and class that were shown, not a new quote.
        assertEquals(quote.quoteToken to "Business Class", booked.quote.let { it.token to it.cls.name })
        assertEquals("Booking ${booked.reference} received. It is in Rides.", screen.vm.message)
        screen.click("Rides")
        screen.settle { booked.reference in screen.texts() }
        // The Rides row ends with two spaces and the price.
        assertTrue(screen.texts().any { it.endsWith("  ${quote.price}") })
    }
}
