/*
 * Tests the client's profile photo, identity photos and support attachments against the backend
 * stub. Every test gets a signed-in view model from signedInClient, starts an action on it, and
 * waits on its loading, message or job state. The assertions then read the stub's first client
 * account and its uploads.
 */
package cy.com.taxi.limassol.client

import cy.com.taxi.limassol.startBackend
import cy.com.taxi.limassol.stubs.Msg
import java.util.Base64
import javax.imageio.ImageIO
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowBitmapFactory

/** Profile, identity, support. */
@RunWith(RobolectricTestRunner::class)
class ClientProfileHubTest {
    /**
     * JUnit builds a new instance for each test, so each test gets its own backend.
     */
    private val backend = startBackend()
    /**
     * A getter rather than a stored value, so each read sees the backend's current first account.
     */
    private val client get() = backend.clients.accounts.first()

    /**
     * Decodes JPEG bytes with ImageIO into a (width, height) pair so sizes can be compared.
     */
    private fun pixels(jpeg: ByteArray) = ImageIO.read(jpeg.inputStream()).run { width to height }

    @Test
    fun profilePhotoIsScaledAsJpegAndAnythingElseRefused() {
        val vm = signedInClient()
        ShadowBitmapFactory.setAllowInvalidImageData(false) // as on a device: no bitmap from bytes that are no image
        vm.saveProfilePhoto(file("notes.txt", bytes = 100))
        waitUntil { !vm.loading }
        // Pairing the error with the stored image checks two things at once: the refusal was
        // reported, and profileImage on the account stayed empty.
        assertEquals("Unable to read that image." to "", vm.error to client.profileImage)
        vm.saveProfilePhoto(file("photo.png", w = 1440, h = 960))
        // Both conditions must hold, so the account's profileImage is already set before it is
        // used as the key into uploads.
        waitUntil { vm.message == "Profile picture updated." && vm.user?.profileImage == client.profileImage }
        val (type, bytes) = backend.uploads.getValue(client.profileImage)
        // 1440×960 comes back as 720×480, both sides halved with the 3:2 shape kept, and stored as
        // image/jpeg though a PNG was given.
        assertEquals("image/jpeg" to (720 to 480), type to pixels(bytes))
    }

    @Test
    fun identityPhotosAreScaledTo1400PxOnTheirLongestSide() {
        val vm = signedInClient()
        // Photos are scaled to 1400 px on their longest side; smaller ones keep their size.
        fun pixels(dataUrl: String) = pixels(Base64.getDecoder().decode(dataUrl.removePrefix("data:image/jpeg;base64,")))
        // 1000×2000 has its longest side 2000, scaled by 1400/2000 = 0.7 to 700×1400.
        assertEquals(700 to 1400, pixels(vm.identityPhotoData(file("tall.png", w = 1000, h = 2000))))
        // At 800 px the longest side is already under 1400, so 600×800 is kept.
        assertEquals(600 to 800, pixels(vm.identityPhotoData(file("selfie.png", w = 600, h = 800))))
    }

    @Test
    fun attachmentsAreDataUrlsUnder58MbAndChatLoadsOnlyWhenEnabled() {
        // With help-centre chat off, loadSupport below must leave the thread alone.
        backend.settings["app_help_center_chat_enabled"] = false
        val vm = signedInClient()
        assertEquals("data:image/jpeg;base64,AAAA" to "proof.jpg", vm.evidenceData(file("proof.jpg", bytes = 3)))
        // 5,800,001 bytes is one past 5,800,000, so the send is refused and nothing reaches the
        // account's support list.
        vm.sendSupport("Too big", file("video.mp4", bytes = 5_800_001))
        waitUntil { !vm.loading }
        assertEquals("Attachment must be smaller than 6 MB.", vm.error)
        assertTrue(client.support.isEmpty())
        client.support += Msg("s1", "support", "Maria", "How can we help?")
        val job = vm.loadSupport()
        waitUntil { job.isCompleted }
        // The message is still unseen and the view model holds none: with chat disabled,
        // loadSupport neither fetched nor marked it read.
        assertFalse(client.support.single().seen)
        assertTrue(vm.support.messages.isEmpty())
    }
}
