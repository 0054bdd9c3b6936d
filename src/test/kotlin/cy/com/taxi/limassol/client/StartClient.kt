package cy.com.taxi.limassol.client

import cy.com.taxi.limassol.startBackend
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * The start command, not a test (the test command leaves it out): `mvn -B test -Pstart`, optionally
 * with `-Demail=… -Dpassword=…`. Starts the backend stand-in on BuildConfig.API_URL's port, launches
 * MainActivity under Robolectric and prints the texts on its screen; with an account it signs in
 * through the form, books a ride from the search results and prints each section (Rides, Inbox, Account).
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class StartClient {
    @Test
    fun start() {
        val backend = startBackend()
        try {
            val screen = ScreenDriver()
            screen.settle()
            screen.print("MainActivity started (${BuildConfig.API_URL})")
            val email = System.getProperty("email").orEmpty()
            if (email.isBlank()) return
            screen.type("Email", email)
            screen.type("Password", System.getProperty("password").orEmpty())
            screen.click("Sign in")
            screen.settle()
            screen.print("After Sign in as $email")
            if (screen.vm.user == null) return
            screen.type("Search pickup", "Marina")
            screen.settle()
            screen.print("Book: search \"Marina\"")
            screen.click("Limassol Marina")
            screen.settle()
            screen.type("Search destination", "Larnaca")
            screen.settle()
            screen.click("Larnaca International Airport")
            screen.settle { screen.vm.route != null || screen.vm.routeError != null }
            screen.print("Book: the quote")
            screen.click("Book")
            screen.settle()
            screen.print("After Book")
            for (section in listOf("Rides", "Inbox", "Account")) {
                screen.click(section)
                screen.settle()
                screen.print(section)
            }
        } finally {
            backend.stop()
        }
    }
}
