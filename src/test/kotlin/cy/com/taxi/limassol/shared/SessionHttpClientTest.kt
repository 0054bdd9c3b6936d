/*
 * Runs SessionHttpClient under Robolectric against a backend started by startBackend. One test
 * follows one sign-in through sync calls, a second client built on the same context and session
 * name, and clearCookie. The other test sends a wrong password and expects an ApiException.
 */
package cy.com.taxi.limassol.shared

import androidx.test.core.app.ApplicationProvider
import cy.com.taxi.limassol.client.BuildConfig
import cy.com.taxi.limassol.startBackend
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SessionHttpClientTest {
    /**
     * JUnit 4 builds a new instance of the class for each test method, so each test starts its own
     * backend through this field.
     */
    private val backend = startBackend()
    private fun client() = SessionHttpClient(ApplicationProvider.getApplicationContext(), BuildConfig.API_URL, "test", "ltc_client_app_session")

    /**
     * Gives null when sync succeeds and the ApiException message otherwise. Callers turn null into
     * "signed in", so a failed assertion shows which state was reached.
     */
    private suspend fun SessionHttpClient.syncError(): String? =
        try { get("app-api.php?action=sync"); null } catch (e: ApiException) { e.message }

    @Test
    fun keepsTheSessionCookieAcrossRequestsAndRestartsUntilCleared() = runBlocking {
        val http = client()
        assertEquals("Please sign in.", http.syncError() ?: "signed in")
        http.postJson("app-api.php?action=login", JSONObject().put("email", "client@taxi.test").put("password", "Client123!"))
        assertEquals("client@taxi.test", http.get("app-api.php?action=sync").getJSONObject("user").getString("email"))
        // A new client on the same preferences, as after process death, is still signed in.
        assertEquals(null, client().syncError())
        http.clearCookie()
        assertEquals("Please sign in.", http.syncError() ?: "signed in")
    }

    @Test
    fun nonSuccessAnswersBecomeApiExceptionsWithTheServersMessage() = runBlocking {
        try {
            client().postJson("app-api.php?action=login", JSONObject().put("email", "client@taxi.test").put("password", "wrong"))
            fail()
        } catch (e: ApiException) {
            assertEquals("Incorrect email or password.", e.message)
        }
        backend.stop()
    }
}
