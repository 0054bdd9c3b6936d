/*
 * Renders TaxiTheme under Robolectric with different AppSettings and overrides, and captures three
 * theme values from inside each composition to check the mode, preset and radius rules. It renders
 * NativeGoogleMap twice: once with no build key, and once after writing a maps key into the
 * package's meta-data and a signature into its signing info, then drives the setup panel and help
 * dialog by their texts. A last test builds marker descriptors through a shadowed factory and
 * checks their bitmap sizes.
 */
package cy.com.taxi.limassol.shared

import android.content.Context
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.graphics.Bitmap
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.unit.dp
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.google.android.gms.dynamic.ObjectWrapper
import com.google.android.gms.maps.model.BitmapDescriptor
import cy.com.taxi.limassol.client.composeHost
import cy.com.taxi.limassol.stubs.ShadowBitmapDescriptorFactory
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSigningInfo

/** TaxiTheme's rules and the map: credential status, setup panel, help dialog, markers. */
@RunWith(AndroidJUnit4::class)
class TaxiThemeMapTest {
    private val context: Context get() = ApplicationProvider.getApplicationContext()
    /**
     * JUnit applies a rule with a lower order outside one with a higher order, so the host rule is
     * in place before the compose rule starts and is still in place after it ends.
     */
    @get:Rule(order = 0) val host = composeHost()
    @get:Rule(order = 1) val compose = createComposeRule()

    /**
     * Must be called inside a TaxiTheme content lambda. The list order (dark flag, orange colour,
     * large radius) is the order the assertions below compare.
     */
    @Composable private fun look() = listOf(taxiIsDark, taxiOrange, taxiRadiusLarge)

    @Test
    fun configuredModeWinsUnsupportedPresetsFallBackAndTheRadiusClamps() {
        // One slot per TaxiTheme call below, filled during composition. The slots are read only
        // after waitForIdle.
        val looks = arrayOfNulls<List<Any>>(4)
        compose.setContent {
            val base = AppSettings(darkMode = "light", allowUserThemePreset = true, themePreset = "coastal_blue", shapeStyle = "balanced", cornerRadius = 100)
            TaxiTheme(base, modeOverride = "dark", presetOverride = "no_such_preset") { looks[0] = look() }
            TaxiTheme(base.copy(darkMode = "system", themePreset = "no_such_preset", cornerRadius = 2), modeOverride = "dark") { looks[1] = look() }
            TaxiTheme(base.copy(darkMode = "system", allowUserDarkMode = false, themePreset = "taxi_signature", shapeStyle = "squircle", cornerRadius = 48), modeOverride = "dark") { looks[2] = look() }
            TaxiTheme(base.copy(darkMode = "", appTheme = "dark", shapeStyle = "no_such_shape", cornerRadius = 20)) { looks[3] = look() }
        }
        compose.waitForIdle()
        // Takes the taxi_signature orange from case 2, so the fallback cases can compare against
        // it without hard-coding its value.
        val signature = looks[2]!![1]
        // Case 0: the base's "light" beats the "dark" override, so the dark flag is false. The
        // unknown preset override falls back to coastal_blue's 0xFF2E6EDB. A radius of 100 is
        // capped at 48.dp.
        assertEquals(listOf(false, Color(0xFF2E6EDB), 48.dp), looks[0])
        // Case 1: "system" lets the dark override apply. The unknown configured preset falls back
        // to the signature colour. A radius of 2 is raised to 14.dp.
        assertEquals(listOf(true, signature, 14.dp), looks[1])
        // Case 2: allowUserDarkMode = false makes the dark override ignored. The squircle shape
        // with radius 48 yields 44.dp, below case 0's cap for the balanced shape.
        assertEquals(listOf(false, signature, 44.dp), looks[2])
        // Case 3: an empty darkMode falls back to appTheme "dark", and an unknown shape style
        // still maps radius 20 to 34.dp.
        assertEquals(listOf(true, Color(0xFF2E6EDB), 34.dp), looks[3])
    }

    @Test
    fun mapWithoutABuildKeyShowsTheSetupPanelAndTheHelpDialog() {
        compose.setContent { TaxiTheme { NativeGoogleMap() } }
        compose.onNodeWithText("This app needs the Android key saved in System Manager.").assertExists()
        compose.onNodeWithText("Show fix").performClick()
        compose.onNodeWithText("Android key missing from this build").assertExists()
        // With no signing info set on the package, the dialog prints Unavailable in place of the
        // SHA-1.
        compose.onNodeWithText("Package: cy.com.taxi.limassol.client\nSigning SHA-1: Unavailable").assertExists()
        // Play services answer SERVICE_INVALID here, so the dialog offers their resolution.
        compose.onNodeWithText("Help").assertExists()
        // Close and Retry must both dismiss the dialog. After Retry, the setup panel is still
        // shown because nothing about the key has changed.
        compose.onNodeWithText("Close").performClick()
        compose.onNodeWithText("Google Maps help").assertDoesNotExist()
        compose.onNodeWithText("Show fix").performClick()
        compose.onNodeWithText("Retry").performClick()
        compose.onNodeWithText("Google Maps help").assertDoesNotExist()
        compose.onNodeWithText("Google Maps needs setup").assertExists()
    }

    @Test
    fun manifestKeyAndSigningCertificateFeedTheStatusAndTheHelpDialog() {
        val key = "AIzaSyStandInBuildKey0000000000000000"
        // Edits the package info that Robolectric's package manager returns, so the app reads this
        // meta-data key and this signing certificate as if they came from the manifest and the
        // APK.
        val pkg = shadowOf(context.packageManager).getInternalMutablePackageInfo(context.packageName)
        pkg.applicationInfo!!.metaData.putString("com.google.android.geo.API_KEY", key)
        pkg.signingInfo = Shadow.newInstanceOf(SigningInfo::class.java)
            .also { Shadow.extract<ShadowSigningInfo>(it).setSignatures(arrayOf(Signature("616263"))) }
        // The expected fingerprint is computed from the same key, so the build key and the synced
        // settings agree.
        val synced = AppSettings(androidMapsProvider = "google_maps_sdk", clientAndroidMapsKeySha256 = mapsKeyFingerprint(key))
        // The client package reads the client fingerprint, and only "google_maps_sdk" counts as configured.
        assertEquals("No Android key saved in System Manager",
            nativeMapsStatusText(context, synced.copy(clientAndroidMapsKeySha256 = "", driverAndroidMapsKeySha256 = mapsKeyFingerprint(key))))
        // The key and fingerprint still match here; only the provider name differs, and that alone
        // changes the status.
        assertEquals("Build key present; awaiting server configuration", nativeMapsStatusText(context, synced.copy(androidMapsProvider = "google")))
        compose.setContent { TaxiTheme(synced) { NativeGoogleMap() } }
        // Once the key is accepted, the panel moves on to the Play services state.
        compose.onNodeWithText("Google Play services must be installed and up to date.").assertExists()
        compose.onNodeWithText("Show fix").performClick()
        compose.onNodeWithText("Build key matches System Manager").assertExists()
        // The expected value is the SHA-1 of the signature bytes set above, written as
        // colon-separated uppercase hex pairs.
        compose.onNodeWithText("Signing SHA-1: A9:99:3E:36:47:06:81:6A:BA:3E:25:71:78:50:C2:6C:9C:D0:D8:9D", substring = true).assertExists()
    }

    /**
     * The Config installs ShadowBitmapDescriptorFactory and instruments the maps model package, so
     * descriptors can be built under Robolectric. The local size function unwraps a Bitmap from
     * each descriptor.
     */
    @Test
    @Config(shadows = [ShadowBitmapDescriptorFactory::class], instrumentedPackages = ["com.google.android.gms.maps.model"])
    fun markerIconsAreDrawnIntoDescriptorBitmaps() {
        fun size(d: BitmapDescriptor) = ObjectWrapper.unwrap<Bitmap>(d.zza()).let { it.width to it.height }
        // The taxi marker is a wide 84 by 52 bitmap, while the letter marker is square at 76 by
        // 76.
        assertEquals(84 to 52, size(taxiMarkerIcon()))
        assertEquals(76 to 76, size(letterMarkerIcon("pickup", dark = true)))
    }
}
