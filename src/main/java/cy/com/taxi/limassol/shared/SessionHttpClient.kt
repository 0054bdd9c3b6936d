/*
 * Sends HTTP requests to a fixed base URL and returns each response body as a JSONObject, carrying
 * one named session cookie from call to call. get, postJson and postForm only choose the method,
 * body and content type, then hand off to request. request runs on the IO dispatcher and follows
 * up to four redirects itself. Before reading each status it stores any matching Set-Cookie value,
 * and it throws ApiException for failed responses.
 */
package cy.com.taxi.limassol.shared

import android.content.Context
import androidx.core.content.edit
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Small JSON HTTP client that keeps a session cookie
 * in SharedPreferences, so it survives process death.
 */
class SessionHttpClient(
    context: Context,
    private val baseUrl: String,
    private val userAgent: String,
    private val cookieName: String,
) {
    /**
     * The file name includes the cookie name, so clients built with different cookie names keep
     * separate stores.
     */
    private val prefs = context.getSharedPreferences("taxi_http_$cookieName", Context.MODE_PRIVATE)

    // Reads always come from the prefs; the field only mirrors the last value written.
    private var cookie: String? = null
        get() = prefs.getString("cookie", null)
        set(v) {
            field = v
            // The value is written straight to the preferences, so a cookie saved from a redirect
            // response is sent on the next hop and is still there after a restart.
            prefs.edit { putString("cookie", v) }
        }

    fun clearCookie() = prefs.edit { remove("cookie") }

    suspend fun get(path: String): JSONObject = request("GET", path, null, null)

    suspend fun postJson(path: String, data: JSONObject): JSONObject =
        request("POST", path, data.toString(), "application/json; charset=utf-8")

    /**
     * Keys and values are encoded one by one, so {"a b": "x&y"} becomes "a+b=x%26y". An empty map
     * still sends a POST with a zero-length body.
     */
    suspend fun postForm(path: String, fields: Map<String, String>): JSONObject =
        request(
            "POST",
            path,
            fields.entries.joinToString("&") { "${enc(it.key)}=${enc(it.value)}" },
            "application/x-www-form-urlencoded; charset=utf-8"
        )

    private suspend fun request(
        method: String,
        path: String,
        body: String?,
        contentType: String?
    ): JSONObject = withContext(Dispatchers.IO) {
        // Saves the session cookie from Set-Cookie, checking both header casings.
        fun observe(connection: HttpURLConnection) {
            val setCookie = connection.headerFields["Set-Cookie"]
                ?.firstOrNull { it.startsWith("$cookieName=") }
                ?: connection.headerFields["set-cookie"]
                    ?.firstOrNull { it.startsWith("$cookieName=") }
            // Only "name=value" is kept; attributes after the first semicolon, such as Path or
            // Expires, are dropped.
            if (setCookie != null) cookie = setCookie.substringBefore(';')
        }

        var url = URL("${baseUrl.trimEnd('/')}/${path.trimStart('/')}")
        var currentMethod = method
        var currentBody = body
        var hop = 0
        var connection: HttpURLConnection
        var status: Int
        do {
            connection = (url.openConnection() as HttpURLConnection).apply {
                // Redirects are followed by hand in this loop.
                instanceFollowRedirects = false
                requestMethod = currentMethod
                connectTimeout = 15_000
                readTimeout = 25_000
                setRequestProperty("Accept", "application/json")
                setRequestProperty("User-Agent", userAgent)
                // The cookie is read again on every hop, so a cookie set by a redirect response
                // goes out with the next request.
                cookie?.let { setRequestProperty("Cookie", it) }
                if (currentBody != null && currentMethod != "GET" && currentMethod != "HEAD") {
                    doOutput = true
                    setRequestProperty("Content-Type", contentType ?: "application/json")
                    outputStream.use { it.write(currentBody.toByteArray(Charsets.UTF_8)) }
                }
            }
            // Headers are read before the status, so cookies are also captured from redirect
            // responses.
            observe(connection)
            status = connection.responseCode
            if (status !in listOf(301, 302, 303, 307, 308)) break
            val location = connection.getHeaderField("Location")
            // The check runs before hop is incremented, so redirects at hops 0 to 3 are followed
            // and a fifth redirect response throws.
            if (location.isNullOrBlank() || hop >= 4) {
                connection.disconnect()
                throw ApiException("The server redirected the booking request incorrectly. Please try again.")
            }
            // A relative Location is resolved against the current URL.
            url = URL(url, location)
            hop++
            if (status == 303) {
                currentMethod = "GET"
                currentBody = null
            }
            connection.disconnect()
        } while (true)
        val stream = if (status in 200..299) connection.inputStream else connection.errorStream
        // The error stream can be null, which leaves text empty.
        val text = stream?.bufferedReader()?.use { it.readText() } ?: ""
        val json = try {
            // A blank body parses as an empty object, so a 204 returns {}.
            JSONObject(text.ifBlank { "{}" })
        } catch (e: Throwable) {
            JSONObject().put("", false).put("message", "Unexpected server response ($status).")
        }
        connection.disconnect()
        // Any status outside 2xx throws, using the body's "message" field or a default that
        // includes the status code.
        if (status !in 200..299 || json.has("") && !json.optBoolean("", true)) {
            throw ApiException(json.optString("message", "Request failed ($status)."))
        }
        json
    }

    companion object {
        /**
         * Uses form encoding, so spaces become '+'.
         */
        fun enc(v: String): String = URLEncoder.encode(v, Charsets.UTF_8.name())
    }
}
