/*
 * StubBackend: the stand-in for the taxi backend that can't be had (app-api.php,
 * driver/app-api.php, route-quote.php, places-autocomplete.php, place-details.php,
 * reverse-geocode.php). A small HTTP server on 127.0.0.1 written on the JDK's sockets, with
 * org.json; its state lives in memory and every answer is computed from the requests and the
 * little data it ships (StubData.kt). Emails it would send go to `mails` and to System.out.
 * Built for the tests and the start command only, never into the app.
 */
package cy.com.taxi.limassol.stubs

import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.URLDecoder
import java.security.SecureRandom
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Collections
import java.util.Locale
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.math.atan2
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class StubBackend(val port: Int) {
    /** Every email the stand-in "sent": "To: …\nSubject: …\n\n…", newest last. */
    val mails: MutableList<String> = Collections.synchronizedList(mutableListOf())

    /** "auto": a driver registration is active at once; "manual": it waits for approval. */
    @Volatile var driverApproval = "auto"

    /** The settings sent by config and sync, under the keys parseSettings reads; tests may flip them. */
    val settings: MutableMap<String, Any> = Collections.synchronizedMap(linkedMapOf<String, Any>(
        "client_app_enabled" to true, "driver_app_enabled" to true,
        "client_registration_enabled" to true, "client_email_verification_required" to true, "driver_registration_enabled" to true,
        "app_notifications_enabled" to true, "app_passkeys_enabled" to true, "app_forgot_password_enabled" to true,
        "app_support_chat_enabled" to true, "app_help_center_chat_enabled" to true, "support_status_online" to true,
        "client_feature_ride_history" to true, "client_feature_addresses" to true, "client_feature_cards" to true,
        "client_feature_wallet" to true, "client_feature_identity" to true, "client_feature_payments" to true,
        "client_feature_feedback" to true, "client_feature_invite" to true,
        "client_payment_wallet_enabled" to true, "client_payment_cash_enabled" to true, "client_payment_card_enabled" to true,
        "client_service_taxi_enabled" to true, "client_service_package_enabled" to false, "client_service_food_enabled" to false,
        "client_identity_require_front" to true, "client_identity_require_back" to true, "client_identity_require_selfie" to true,
        "client_location_tracking_enabled" to true, "client_available_vehicles_enabled" to true,
        "client_available_vehicle_limit" to 5, "client_completion_rating_prompt_enabled" to true,
        "client_cancel_free_seconds" to 120, "client_cancel_fee" to 5.0,
        "app_map_show_live_drivers" to true, "app_map_driver_fresh_seconds" to 120, "app_live_sync_seconds" to 5,
        "driver_location_interval_seconds" to 10, "driver_open_queue_enabled" to true,
        "driver_withdraw_enabled" to true, "driver_withdraw_minimum" to 20.0,
        "client_app_name" to "Taxi.com.cy", "driver_app_name" to "Taxi.com.cy Driver", "system_status" to "online",
        "maps_server_configured" to false, "firebase_server_configured" to false,
        "firebase_project_id" to "", "firebase_api_key" to "", "firebase_sender_id" to "",
        "firebase_client_app_id" to "", "firebase_driver_app_id" to "", "passkey_rp_id" to "localhost",
        "client_login_logo" to LOGO_PATH, "client_general_logo" to LOGO_PATH,
        "driver_login_logo" to LOGO_PATH, "driver_general_logo" to LOGO_PATH,
    ))

    val baseUrl get() = "http://127.0.0.1:$port"

    internal val clients = Realm("client", "ltc_client_app_session", mutableListOf(seedClient()))
    internal val drivers = Realm("driver", "ltc_driver_session", mutableListOf(seedDriver()))
    internal val bookings = mutableListOf<Booking>()
    internal val quotes = HashMap<String, Quote>()
    internal val resets = HashMap<String, Reset>()
    internal val passkeyRequests = HashMap<String, PasskeyRequest>()
    internal val uploads = HashMap<String, Pair<String, ByteArray>>()
    internal val reports = mutableListOf<String>()
    private var seq = 1000
    private val random = SecureRandom()
    private var socket: ServerSocket? = null
    private var pool: ExecutorService? = null
    private var acceptor: Thread? = null

    fun start() {
        val ss = ServerSocket().apply { reuseAddress = true; bind(InetSocketAddress("127.0.0.1", port)) }
        val workers = Executors.newFixedThreadPool(8) { Thread(it, "stub-backend").apply { isDaemon = true } }
        socket = ss
        pool = workers
        acceptor = Thread({
            while (!ss.isClosed) {
                val s = try { ss.accept() } catch (e: IOException) { break }
                workers.execute { serve(s) }
            }
        }, "stub-backend-accept").apply { isDaemon = true; start() }
        System.getProperties()[INSTANCE_KEY] = this
        log("listening on $baseUrl")
    }

    fun stop() {
        socket?.close()
        acceptor?.join(5_000) // the port is free only once the blocked accept() has returned
        pool?.shutdownNow()
        socket = null
        System.getProperties().remove(INSTANCE_KEY, this)
    }

    /** The newest 6-digit code mailed to [email], or null. */
    fun lastCode(email: String): String? = synchronized(mails) {
        mails.lastOrNull { it.startsWith("To: $email\n", ignoreCase = true) }?.let { Regex("\\b\\d{6}\\b").find(it)?.value }
    }

    // --- HTTP -----------------------------------------------------------------------------
    // A minimal HTTP/1.1 server (one request per connection): the JDK's HttpServer would send
    // "Set-cookie", and the JDK HttpURLConnection that the apps use under Robolectric looks the
    // header up case-sensitively as "Set-Cookie".

    private fun serve(s: Socket): Unit = s.use {
        s.soTimeout = 30_000
        val input = BufferedInputStream(s.getInputStream())
        fun line(): String? {
            val b = ByteArrayOutputStream()
            while (true) {
                val c = input.read()
                if (c < 0) return if (b.size() == 0) null else b.toString(Charsets.ISO_8859_1)
                if (c == '\n'.code) return b.toString(Charsets.ISO_8859_1).trimEnd('\r')
                b.write(c)
            }
        }
        val target = line()?.split(' ')?.getOrNull(1) ?: return
        val headers = generateSequence { line()?.takeIf { it.isNotEmpty() } }
            .map { it.substringBefore(':').trim().lowercase() to it.substringAfter(':', "").trim() }.toList()
        // Only Content-Length sizes the body here, so a request sent with chunked transfer
        // encoding and no Content-Length is read with an empty body, while an HTTP/1.1 server must
        // decode chunked request bodies.
        val body = input.readNBytes(headers.lastOrNull { it.first == "content-length" }?.second?.toIntOrNull() ?: 0)
        var status = 200
        var type = "application/json; charset=utf-8"
        var cookie: String? = null
        val out: ByteArray = try {
            val path = target.substringBefore('?').replace(Regex("/+"), "/")
            val upload = if (path.startsWith("/uploads/")) synchronized(this) { uploads[path.removePrefix("/")] }
            // Any path that a *_logo setting names is the app logo.
            else if (synchronized(settings) { settings.any { it.key.endsWith("_logo") && it.value == path.removePrefix("/") } }) "image/png" to LOGO_PNG
            else null
            if (upload != null) {
                type = upload.first
                upload.second
            } else {
                val r = parse(path, target.substringAfter('?', ""), headers, body.toString(Charsets.UTF_8))
                val answer = synchronized(this) { dispatch(r) }
                cookie = r.setCookie
                answer.toString().toByteArray()
            }
        } catch (e: Fail) {
            status = e.status
            obj("message" to e.message).toString().toByteArray()
        } catch (e: Exception) {
            log("error: $e")
            status = 500
            obj("message" to "The stand-in backend failed: ${e.message}").toString().toByteArray()
        }
        val head = "HTTP/1.1 $status ${REASONS[status] ?: "Error"}\r\nContent-Type: $type\r\nContent-Length: ${out.size}\r\n" +
            (cookie?.let { "Set-Cookie: $it\r\n" } ?: "") + "Connection: close\r\n\r\n"
        s.getOutputStream().run { write(head.toByteArray(Charsets.ISO_8859_1)); write(out); flush() }
    }

    private fun parse(path: String, query: String, headers: List<Pair<String, String>>, text: String): Req {
        val body = JSONObject()
        form(query).forEach { (k, v) -> body.put(k, v) }
        if (text.isNotBlank()) {
            val contentType = headers.firstOrNull { it.first == "content-type" }?.second.orEmpty()
            if (contentType.contains("json") || text.trimStart().startsWith("{")) {
                val json = try { JSONObject(text) } catch (e: JSONException) { fail(400, "The request body is not valid JSON.") }
                for (k in json.keys()) body.put(k, json.get(k))
            } else form(text).forEach { (k, v) -> body.put(k, v) }
        }
        val cookies = headers.filter { it.first == "cookie" }.flatMap { it.second.split(';') }
            .map { it.trim().split('=', limit = 2) }.filter { it.size == 2 }.associate { it[0] to it[1] }
        return Req(path, body, cookies)
    }

    private fun form(text: String) = text.split('&').filter { it.isNotEmpty() }.map {
        val (k, v) = (it.split('=', limit = 2) + "").take(2)
        URLDecoder.decode(k, "UTF-8") to URLDecoder.decode(v, "UTF-8")
    }

    private fun dispatch(r: Req): JSONObject = when (r.path) {
        "/app-api.php" -> clientAction(r.str("action"), r)
        "/driver/app-api.php" -> driverAction(r.str("action"), r)
        "/route-quote.php" -> routeQuote(r)
        "/places-autocomplete.php" -> autocomplete(r)
        "/place-details.php" -> placeDetails(r)
        "/reverse-geocode.php" -> reverseGeocode(r)
        else -> fail(404, "No such endpoint: ${r.path}")
    }

    // --- helpers shared by the action files -------------------------------------------------

    internal fun nextId(prefix: String) = prefix + (++seq)
    internal fun token() = (1..24).map { "0123456789abcdef"[random.nextInt(16)] }.joinToString("")
    internal fun code6() = String.format(Locale.US, "%06d", random.nextInt(1_000_000))
    internal fun log(line: String) = println("[stub-backend] $line")

    internal fun mail(to: String, subject: String, text: String) {
        mails += "To: $to\nSubject: $subject\n\n$text"
        log("mail to $to: $subject. $text")
    }

    internal fun notify(a: Account, title: String, body: String, reference: String = "", source: String = "system") {
        a.notices += Notice(nextId("n"), title, body, reference, source)
    }

    internal fun <A : Account> signIn(r: Req, realm: Realm<A>, a: A) {
        val sid = token()
        realm.sessions[sid] = a.id
        r.setCookie = "${realm.cookie}=$sid; Path=/; HttpOnly"
    }

    internal fun flag(key: String) = settings[key] as? Boolean ?: false
    internal fun number(key: String) = (settings[key] as? Number)?.toDouble() ?: 0.0

    internal fun settingsJson(): JSONObject = JSONObject().also { o ->
        synchronized(settings) { settings.forEach { (k, v) -> o.put(k, v) } }
        o.put("driver_registration_mode", if (driverApproval == "auto") "auto" else "approval_required")
        o.put("site_url", baseUrl)
        o.put("server_hostname", "127.0.0.1")
        o.put("server_time_utc", stamp(nowMs()))
    }

    companion object {
        private const val INSTANCE_KEY = "cy.taxi.stub.backend"

        /** Stops the instance started last (in any class loader) and starts a fresh one. */
        fun restart(port: Int): StubBackend {
            System.getProperties()[INSTANCE_KEY]?.let { old -> old.javaClass.getMethod("stop").invoke(old) }
            return StubBackend(port).also { it.start() }
        }

        /** Starts the stand-in on the port given (default 8790) and blocks. */
        @JvmStatic
        fun main(args: Array<String>) {
            val backend = restart(args.firstOrNull()?.toIntOrNull() ?: 8790)
            Runtime.getRuntime().addShutdownHook(Thread { backend.stop() })
            CountDownLatch(1).await()
        }
    }
}

/** A signed-in population (clients or drivers), with its session cookie. */
class Realm<A : Account>(val kind: String, val cookie: String, val accounts: MutableList<A>) {
    val sessions = HashMap<String, String>()
    fun current(r: Req): A? = r.cookies[cookie]?.let { sessions[it] }?.let { id -> accounts.firstOrNull { it.id == id } }
    fun require(r: Req): A = current(r) ?: fail(401, "Please sign in.")
    fun find(identifier: String): A? {
        val digits = identifier.filter(Char::isDigit)
        return accounts.firstOrNull {
            it.email.equals(identifier.trim(), true) || (digits.length >= 6 && it.phone.filter(Char::isDigit) == digits)
        }
    }
}

class Reset(val realm: String, val accountId: String, val code: String) {
    val createdAt = nowMs()
    var attempts = 0
}

class PasskeyRequest(val realm: String, val accountId: String, val challenge: String)

/** One request: the path, the query and body fields merged, the cookies. */
class Req(val path: String, val body: JSONObject, val cookies: Map<String, String>) {
    var setCookie: String? = null
    fun str(k: String): String = if (body.isNull(k)) "" else body.optString(k).trim()
    fun num(k: String): Double? = if (body.isNull(k)) null else body.opt(k).let {
        (it as? Number)?.toDouble() ?: it.toString().trim().toDoubleOrNull()
    }?.takeIf { it.isFinite() }
    fun bool(k: String) = body.optBoolean(k) || str(k) == "1"
    fun need(k: String, what: String) = str(k).ifBlank { fail(422, "$what is required.") }
}

class Fail(val status: Int, message: String) : RuntimeException(message)

fun fail(status: Int, message: String): Nothing = throw Fail(status, message)

private val REASONS = mapOf(200 to "OK", 400 to "Bad Request", 401 to "Unauthorized", 403 to "Forbidden", 404 to "Not Found",
    409 to "Conflict", 422 to "Unprocessable Entity", 500 to "Internal Server Error")

/** A JSON object from pairs; null values are left out and lists become arrays. */
fun obj(vararg pairs: Pair<String, Any?>): JSONObject = JSONObject().also { o ->
    pairs.forEach { (k, v) -> if (v != null) o.put(k, if (v is List<*>) arr(v) else v) }
}

fun arr(items: List<*>): JSONArray = JSONArray().also { a -> items.forEach { a.put(if (it is List<*>) arr(it) else it) } }

fun nowMs() = System.currentTimeMillis()

private val STAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZoneOffset.UTC)

/** "yyyy-MM-dd HH:mm:ss" in UTC; "" for 0 (never). */
fun stamp(ms: Long): String = if (ms == 0L) "" else STAMP.format(Instant.ofEpochMilli(ms))

fun money(x: Double) = Math.round(x * 100) / 100.0
fun euro(x: Double) = String.format(Locale.US, "€%.2f", x)

const val ROAD_FACTOR = 1.3
const val AVERAGE_KMH = 50.0

/** Great-circle distance in km. */
fun greatCircleKm(a: Pt, b: Pt): Double {
    val rad = Math.PI / 180
    val dLat = (b.lat - a.lat) * rad
    val dLng = (b.lng - a.lng) * rad
    val h = sin(dLat / 2).let { it * it } + cos(a.lat * rad) * cos(b.lat * rad) * sin(dLng / 2).let { it * it }
    return 6371.0088 * 2 * atan2(sqrt(h), sqrt(1 - h))
}

/** Road distance (great circle times the road factor), rounded to 0.1 km. */
fun roadKm(a: Pt, b: Pt) = Math.round(greatCircleKm(a, b) * ROAD_FACTOR * 10) / 10.0
fun driveMinutes(km: Double) = maxOf(1, ceil(km / AVERAGE_KMH * 60).toInt())

/** Google's encoded-polyline algorithm. */
fun encodePolyline(points: List<Pt>): String {
    val out = StringBuilder()
    var lastLat = 0L
    var lastLng = 0L
    fun put(delta: Long) {
        var v = if (delta < 0) (delta shl 1).inv() else delta shl 1
        while (v >= 0x20) {
            out.append(((0x20 or (v and 0x1f).toInt()) + 63).toChar())
            v = v shr 5
        }
        out.append((v + 63).toInt().toChar())
    }
    for (p in points) {
        val lat = Math.round(p.lat * 1e5)
        val lng = Math.round(p.lng * 1e5)
        put(lat - lastLat)
        put(lng - lastLng)
        lastLat = lat
        lastLng = lng
    }
    return out.toString()
}

fun inCyprus(p: Pt) = p.lat in 34.2..35.85 && p.lng in 31.9..35.1
