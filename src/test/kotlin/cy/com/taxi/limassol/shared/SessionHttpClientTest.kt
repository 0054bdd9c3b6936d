package cy.com.taxi.limassol.shared

import androidx.test.core.app.ApplicationProvider
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SessionHttpClientTest {
    private val cookies = mutableListOf<String?>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { ex ->
            cookies += ex.requestHeaders.getFirst("Cookie")
            val (status, body) = when (ex.requestURI.path) {
                "/login" -> { ex.responseHeaders.add("Set-Cookie", "sid=abc123; Path=/; HttpOnly"); 200 to "{\"ok\":1}" }
                "/broken" -> 422 to "{\"message\":\"Card expired\"}"
                "/garbage" -> 500 to "<html>"
                else -> 200 to "{}"
            }
            val bytes = body.toByteArray()
            ex.sendResponseHeaders(status, bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        start()
    }
    private val client = SessionHttpClient(ApplicationProvider.getApplicationContext(), "http://127.0.0.1:${server.address.port}", "test", "sid")

    @After fun stop() = server.stop(0)

    @Test
    fun keepsTheSessionCookieAcrossRequestsUntilCleared() = runBlocking {
        client.get("first")
        client.postJson("login", JSONObject())
        client.get("after")
        // A new client on the same preferences still sends it.
        SessionHttpClient(ApplicationProvider.getApplicationContext(), "http://127.0.0.1:${server.address.port}", "test", "sid").get("restart")
        client.clearCookie()
        client.get("cleared")
        assertEquals(listOf(null, null, "sid=abc123", "sid=abc123", null), cookies)
    }

    @Test
    fun nonSuccessAnswersBecomeApiExceptionsWithTheServersMessage() = runBlocking {
        try { client.get("broken"); fail() } catch (e: ApiException) { assertEquals("Card expired", e.message) }
        try { client.get("garbage"); fail() } catch (e: ApiException) { assertEquals("Unexpected server response (500).", e.message) }
        assertNull(cookies.last())
    }
}
