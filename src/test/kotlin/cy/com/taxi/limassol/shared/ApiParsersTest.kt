/*
 * Checks the shared API parsers and the Maps key check with plain org.json input and no backend.
 * It covers settings defaults and fallbacks, skipped and unset booking fields, blank-string
 * filtering, notice sources, polyline decoding, and the five key-status outcomes.
 */
package cy.com.taxi.limassol.shared

import com.google.android.gms.maps.model.LatLng
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class ApiParsersTest {
    @Test
    fun settingsFromNullUseConstructorDefaultsAndFromJsonUseParserDefaults() {
        // null gives the constructor's AppSettings, while an empty object goes through the
        // parser's own defaults, which differ: liveSyncSeconds is 7 against 5.
        assertEquals(AppSettings(), parseSettings(null))
        val empty = parseSettings(JSONObject())
        assertEquals("light", empty.appTheme)
        assertEquals("system", empty.darkMode)
        assertEquals(7, empty.liveSyncSeconds)
        assertEquals(5, AppSettings().liveSyncSeconds)
        // The dark mode falls back to app_theme before "system".
        assertEquals("dark", parseSettings(JSONObject().put("app_theme", "dark")).darkMode)
        // An explicit app_dark_mode wins over app_theme.
        assertEquals("light", parseSettings(JSONObject().put("app_theme", "dark").put("app_dark_mode", "light")).darkMode)
        val j = JSONObject().put("client_feature_wallet", false).put("app_accent", "#123456")
            .put("app_error_messages", JSONObject().put("k", 3))
        val s = parseSettings(j)
        assertEquals(false, s.clientWalletEnabled)
        assertEquals("#123456", s.accent)
        // A number in app_error_messages is returned as its string form.
        assertEquals("3", s.errorText("k", "fallback"))
        assertEquals("fallback", s.errorText("missing", "fallback"))
    }

    @Test
    fun bookingZeroCoordinateIsUnsetAndFallbackKeysAreRead() {
        val a = JSONArray().put(
            JSONObject().put("reference", "R1").put("status", "pending")
                .put("pickup_lat", 34.68).put("pickup_lng", 0.0)
                .put("destination_lat", 34.7).put("destination_lng", 33.0)
                .put("payment_method", "cash").put("driver_user_id", "d7").put("vehicle", "Sedan")
                .put("route_polyline", "not-a-polyline")
                .put("client_profile", JSONObject().put("completed_rides", 12))
        ).put("not an object")
        // The non-object entry is skipped, leaving one booking.
        val list = bookings(a)
        assertEquals(1, list.size)
        val b = list[0]
        // A 0.0 coordinate counts as unset, so the pickup point is null even though its latitude
        // is given.
        assertNull(b.pickupPoint)
        assertEquals(LatLng(34.7, 33.0), b.destinationPoint)
        assertEquals("cash", b.payment)
        // driver_user_id and vehicle feed driverId and driverVehicle.
        assertEquals("d7", b.driverId)
        assertEquals("Sedan", b.driverVehicle)
        // Pickup is the ETA target here, where the input names none.
        assertEquals("pickup", b.driverEtaTarget)
        // An undecodable polyline yields no points, but the raw string is kept.
        assertTrue(b.routePoints.isEmpty())
        assertEquals("not-a-polyline", b.routePolyline)
        // completed_rides is read as totalRides.
        assertEquals(12, b.clientProfile!!.totalRides)
    }

    @Test
    fun blankStringsAreDroppedAndNoticeSourceDependsOnMeta() {
        // Empty and blank entries are dropped, and the number 4 is kept as "4".
        assertEquals(listOf("a", "4", "b"), strings(JSONArray().put("a").put("").put(4).put("  ").put("b")))
        val n = notices(JSONArray()
            .put(JSONObject().put("id", "1").put("title", "t"))
            .put(JSONObject().put("id", "2").put("meta", JSONObject().put("reference", "R9")))
            .put(JSONObject().put("id", "3").put("meta", JSONObject().put("source", "marketing"))))
        // With no meta the source is empty, meta with only a reference gives "system", and
        // meta.source is used when present.
        assertEquals(listOf("", "system", "marketing"), n.map { it.source })
        assertEquals(listOf("", "R9", ""), n.map { it.reference })
    }

    @Test
    fun decodePolylineReadsTheEncodedFormat() {
        val path = decodePolyline("_p~iF~ps|U_ulLnnqC_mqNvxq`@")
        // Three points decoded; the checks spot-check coordinates to 1e-6.
        assertEquals(3, path.size)
        assertEquals(38.5, path[0].latitude, 1e-6)
        assertEquals(-120.2, path[0].longitude, 1e-6)
        assertEquals(40.7, path[1].latitude, 1e-6)
        assertEquals(-126.453, path[2].longitude, 1e-6)
        assertTrue(decodePolyline("").isEmpty())
    }

    @Test
    fun mapsCredentialStatusHasFiveOutcomes() {
        val key = "AIzaSyA-abcdefghijklmnopqrstuvwx"
        // fp is the fingerprint that the server side would report for key.
        val fp = mapsKeyFingerprint(key)
        // A placeholder-looking key and a 5-character key both count as a missing build key,
        // whatever fingerprint the server has.
        assertEquals(MapsCredentialStatus.MISSING_BUILD_KEY, mapsCredentialStatus("YOUR_API_KEY_PLACEHOLDER_1234", fp, true))
        assertEquals(MapsCredentialStatus.MISSING_BUILD_KEY, mapsCredentialStatus("short", fp, true))
        // A valid key with the server not synced gives SERVER_NOT_SYNCED before any fingerprint is
        // compared.
        assertEquals(MapsCredentialStatus.SERVER_NOT_SYNCED, mapsCredentialStatus(key, fp, false))
        // A blank server fingerprint means the server key is missing.
        assertEquals(MapsCredentialStatus.MISSING_SERVER_KEY, mapsCredentialStatus(key, " ", true))
        // Whitespace around the key and the fingerprint's case make no difference.
        assertEquals(MapsCredentialStatus.MATCHED, mapsCredentialStatus(" $key ", fp.uppercase(), true))
        // A fingerprint of a different key means the app must be rebuilt.
        assertEquals(MapsCredentialStatus.REBUILD_REQUIRED, mapsCredentialStatus(key, mapsKeyFingerprint(key + "x"), true))
    }
}
