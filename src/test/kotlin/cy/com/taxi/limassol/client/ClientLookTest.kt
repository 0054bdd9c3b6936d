package cy.com.taxi.limassol.client

import android.app.Application
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.unit.dp
import androidx.test.ext.junit.runners.AndroidJUnit4
import cy.com.taxi.limassol.shared.RemoteAvatar
import cy.com.taxi.limassol.shared.RemoteLogo
import cy.com.taxi.limassol.shared.TaxiTheme
import cy.com.taxi.limassol.shared.taxiCompact
import cy.com.taxi.limassol.shared.taxiIsDark
import cy.com.taxi.limassol.shared.taxiOrange
import cy.com.taxi.limassol.shared.taxiRadiusLarge
import cy.com.taxi.limassol.shared.taxiShapeStyle
import cy.com.taxi.limassol.startBackend
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** Appearance overrides and remote images, with the ClientViewModel that MainActivity holds. */
@RunWith(AndroidJUnit4::class)
class ClientLookTest {
    private val backend = startBackend()
    @get:Rule(order = 0) val host = composeHost()
    @get:Rule(order = 1) val compose = createComposeRule()


    @Test
    fun appearanceOverridesAreKeptForTheNextStartAppliedByTaxiThemeAndResetByASync() {
        val vm = startedClient()
        vm.updateDarkModeOverride("dark")
        vm.updateThemePresetOverride("coastal_blue")
        vm.updateDensityOverride("compact")
        vm.updateShapeStyleOverride("capsule")
        vm.updateSizeScaleOverride("huge")
        val next = startedClient()
        fun overrides() = with(next) { listOf(darkModeOverride, themePresetOverride, densityOverride, shapeStyleOverride, sizeScaleOverride) }
        assertEquals(listOf("dark", "coastal_blue", "compact", "capsule", "system"), overrides())
        var applied = emptyList<Any>()
        compose.setContent {
            TaxiTheme(next.settings, next.darkModeOverride, next.themePresetOverride, next.densityOverride,
                next.shapeStyleOverride, next.sizeScaleOverride) {
                applied = listOf(taxiIsDark, taxiOrange, taxiCompact, taxiShapeStyle, taxiRadiusLarge)
            }
        }
        compose.waitForIdle()
        assertEquals(listOf(true, Color(0xFF2E6EDB), true, "capsule", 40.dp), applied)
        // A sync whose settings allow no axis resets each one, and a disallowed value is stored as "system".
        val axes = listOf("dark_mode", "theme_preset", "density", "shape_style", "size_scale")
        axes.forEach { backend.settings["app_allow_user_$it"] = false }
        next.login("client@taxi.test", "Client123!").settle()
        assertEquals(List(5) { "system" }, overrides())
        next.updateShapeStyleOverride("wavy")
        // The VM's own Application, whose preferences it keeps the overrides in.
        val stored = next.getApplication<Application>().getSharedPreferences("client_appearance", 0)
        assertEquals(List(5) { "system" }, axes.map { stored.getString("${it}_override", null) })
    }

    @Test
    fun remoteImagesLoadFromTheServerPathsAndFallBackWhenMissing() {
        val vm = startedClient()
        vm.login("client@taxi.test", "Client123!").settle()
        val photo = File(vm.getApplication<Application>().cacheDir, "me.png")
        photo.outputStream().use { Bitmap.createBitmap(24, 24, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        vm.saveProfilePhoto(Uri.fromFile(photo))
        waitUntil { vm.user!!.profileImage.startsWith("uploads/") }
        val base = BuildConfig.API_URL
        val small = Modifier.size(40.dp)
        compose.setContent {
            Column {
                RemoteLogo(base, vm.settings.clientLoginLogo, small) { Text("no logo") }
                RemoteLogo(base, "$base/${vm.settings.clientGeneralLogo}", small) { Text("no logo") }
                RemoteLogo(base, "assets/app/missing.png", small) { Text("missing logo") }
                RemoteAvatar(base, vm.user!!.profileImage, small) { Text("no photo") }
                RemoteAvatar(base, "", small) { Text("blank photo") }
            }
        }
        // Each fallback shows until its image has loaded.
        compose.waitUntil(10_000) { listOf("no logo", "no photo").all { compose.onAllNodesWithText(it).fetchSemanticsNodes().isEmpty() } }
        compose.onNodeWithText("missing logo").assertExists()
        compose.onNodeWithText("blank photo").assertExists()
    }
}
