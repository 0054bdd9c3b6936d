package cy.com.taxi.limassol.client

import androidx.test.core.app.ApplicationProvider
import cy.com.taxi.limassol.shared.ClientApi
import cy.com.taxi.limassol.startBackend
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val backend = startBackend()

    @After fun stop() = backend.stop()

    @Test
    fun opensOnTheSignInFormAndSigningInShowsTheAccountsRides() {
        // A ride of the seeded client, booked through the API (which then signs out again).
        val reference = runBlocking {
            val api = ClientApi(ApplicationProvider.getApplicationContext(), BuildConfig.API_URL)
            api.login("client@taxi.test", "Client123!")
            api.createBooking(mapOf("pickup" to "Limassol Marina", "destination" to "My Mall Limassol")).also { api.logout() }
        }
        val screen = ScreenDriver()
        screen.settle()
        assertTrue(screen.texts().containsAll(listOf("Email", "Password", "Sign in")))

        screen.type("Email", "client@taxi.test")
        screen.type("Password", "Client123!")
        screen.click("Sign in")
        screen.settle { screen.vm.user != null }
        screen.click("Rides")
        screen.settle { reference in screen.texts() }
        assertTrue(screen.texts().containsAll(listOf(reference, "Limassol Marina → My Mall Limassol")))
    }
}
