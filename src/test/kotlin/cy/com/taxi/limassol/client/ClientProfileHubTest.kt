package cy.com.taxi.limassol.client

import androidx.lifecycle.viewModelScope
import com.google.android.gms.maps.model.LatLng
import cy.com.taxi.limassol.shared.Place
import cy.com.taxi.limassol.startBackend
import cy.com.taxi.limassol.stubs.Msg
import java.util.Base64
import javax.imageio.ImageIO
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowBitmapFactory

/** C14 profile, C15 identity, C16 account hub, C17 support. */
@RunWith(RobolectricTestRunner::class)
class ClientProfileHubTest {
    private val backend = startBackend()
    private val client get() = backend.clients.accounts.first()

    private fun pixels(jpeg: ByteArray) = ImageIO.read(jpeg.inputStream()).run { width to height }

    @Test
    fun profileUpdatesNotificationsAndPhoto() {
        val vm = signedInClient()
        vm.updateProfile("Eleni C.", "eleni@taxi.test", "+35799000000")
        waitUntil { vm.user?.name == "Eleni C." }
        assertEquals("eleni@taxi.test", vm.user?.email)
        vm.setNotifications(false)
        waitUntil { vm.user?.notificationsEnabled == false }
        vm.saveProfilePhoto(file("photo.png", w = 1440, h = 960))
        waitUntil { vm.message == "Profile picture updated." && vm.user?.profileImage == client.profileImage }
        val (type, bytes) = backend.uploads.getValue(client.profileImage)
        assertEquals("image/jpeg" to (720 to 480), type to pixels(bytes))
        vm.deleteProfilePhoto()
        waitUntil { vm.message == "Profile picture removed." && vm.user?.profileImage == "" }
        ShadowBitmapFactory.setAllowInvalidImageData(false) // as on a device: no bitmap from bytes that are no image
        vm.saveProfilePhoto(file("notes.txt", bytes = 100))
        waitUntil { !vm.loading }
        assertEquals("Unable to read that image." to "", vm.error to client.profileImage)
    }

    @Test
    fun identityChecksEachRequiredPhotoBeforeUploadThenSyncsTheStatus() {
        backend.settings["client_identity_require_back"] = false
        val vm = signedInClient()
        vm.submitIdentity("Eleni Christou", "id_card", file("front.png", w = 900, h = 600), null, null)
        waitUntil { !vm.loading }
        assertEquals("Upload a clear photo of your face." to "not_started", vm.error to client.identityStatus)
        var done = false
        vm.submitIdentity("Eleni Christou", "id_card", file("front.png", w = 900, h = 600), null, file("selfie.png", w = 600, h = 800)) { done = true }
        waitUntil { done }
        assertEquals("pending" to "Identity verification submitted for manual review.", vm.user?.identityStatus to vm.message)
        // Photos are scaled to 1400 px on their longest side; smaller ones keep their size.
        fun pixels(dataUrl: String) = pixels(Base64.getDecoder().decode(dataUrl.removePrefix("data:image/jpeg;base64,")))
        assertEquals(700 to 1400, pixels(vm.identityPhotoData(file("tall.png", w = 1000, h = 2000))))
        assertEquals(600 to 800, pixels(vm.identityPhotoData(file("selfie.png", w = 600, h = 800))))
    }

    @Test
    fun accountHubTakesTheHubTheServerReturns() {
        val vm = signedInClient()
        var done = false
        vm.viewModelScope.launch {
            vm.saveAddress("Home", Place("", "Molos, Limassol", LatLng(34.6722, 33.0442)), false)
            vm.saveAddress("Work", Place("", "Marina, Limassol", LatLng(34.6707, 33.0419)), true)
            vm.deleteAddressRequest(vm.hub.addresses.first { it.label == "Home" }.id)
            vm.saveCard("Daily", "Visa", "4242", 12, 2099, false)
            vm.saveCard("Travel", "Mastercard", "5555", 1, 2098, false)
            vm.setDefaultCard(vm.hub.cards.first { it.last4 == "5555" }.id)
            vm.deleteCardRequest(vm.hub.cards.first { it.last4 == "4242" }.id)
            vm.requestWalletTopupAndSync(20.0)
            done = true
        }
        waitUntil { done }
        assertEquals(listOf("Work" to true), vm.hub.addresses.map { it.label to it.isDefault })
        assertEquals(listOf("Travel" to true), vm.hub.cards.map { it.nickname to it.isDefault })
        assertEquals(listOf(20.0), vm.hub.wallet.topupRequests.map { it.amount })
        assertEquals("Add Money request sent for review.", vm.message)
    }

    @Test
    fun supportChat() {
        val vm = signedInClient()
        client.support += Msg("s1", "support", "Maria", "How can we help?")
        vm.loadSupport()
        waitUntil { vm.support.messages.any { it.id == "s1" } }
        vm.sendSupport("I left my umbrella.")
        waitUntil { vm.support.messages.any { it.message == "I left my umbrella." } }
        vm.sendSupport("The receipt.", file("receipt.pdf", bytes = 3))
        waitUntil { vm.support.messages.any { it.attachmentName == "receipt.pdf" } }
    }

    @Test
    fun attachmentsAreDataUrlsUnder58MbAndChatLoadsOnlyWhenEnabled() {
        backend.settings["app_help_center_chat_enabled"] = false
        val vm = signedInClient()
        assertEquals("data:image/jpeg;base64,AAAA" to "proof.jpg", vm.evidenceData(file("proof.jpg", bytes = 3)))
        vm.sendSupport("Too big", file("video.mp4", bytes = 5_800_001))
        waitUntil { !vm.loading }
        assertEquals("Attachment must be smaller than 6 MB.", vm.error)
        assertTrue(client.support.isEmpty())
        client.support += Msg("s1", "support", "Maria", "How can we help?")
        val job = vm.loadSupport()
        waitUntil { job.isCompleted }
        assertFalse(client.support.single().seen)
        assertTrue(vm.support.messages.isEmpty())
    }
}
