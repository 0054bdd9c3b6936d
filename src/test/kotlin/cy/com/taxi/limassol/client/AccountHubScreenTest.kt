/*
 * Drives the signed-in screen through the Account section's identity, address, card, wallet and
 * support parts, checking both the texts on screen and what the stub backend holds for its first
 * client account. Each test gets a fresh backend, which is stopped afterwards, and a new
 * ScreenDriver that settles before signing in. Each action is a type, click or pick followed by
 * settle, so the asserts read the state after the screen has caught up.
 */
package cy.com.taxi.limassol.client

import androidx.compose.ui.semantics.SemanticsActions
import cy.com.taxi.limassol.startBackend
import cy.com.taxi.limassol.stubs.Msg
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Identity, account hub and support, through the Account section of the screen. */
@RunWith(RobolectricTestRunner::class)
class AccountHubScreenTest {
    private val backend = startBackend()
    /**
     * A getter, so each read looks up the backend's first account at that moment and sees the
     * effects of the preceding actions.
     */
    private val client get() = backend.clients.accounts.first()

    @After fun stop() = backend.stop()

    private fun signedIn() = ScreenDriver().apply { settle() }.signIn()

    /** Taps the [index]th of the buttons that read [label]. */
    private fun ScreenDriver.click(label: String, index: Int) {
        // Some labels appear once per list row, as Delete does, so this takes the clickable nodes
        // whose texts contain the label, picks one by position, calls its click action directly
        // and then settles.
        nodes().filter { SemanticsActions.OnClick in it.config && label in texts(it) }[index].config[SemanticsActions.OnClick].action!!()
        settle()
    }

    @Test
    fun identityCheckIsRefusedWithoutTheSelfieThenSentWithAllThree() {
        val screen = signedIn().openAccount("Identity")
        assertTrue(screen.texts().containsAll(listOf("Status: not started", "Verify your identity", "Start Identity Verification")))
        screen.type("Legal name", "Eleni Christou")
        screen.click("Passport")
        screen.pick("Front photo", file("front.png", w = 900, h = 600))
        screen.pick("Back photo", file("back.png", w = 900, h = 600))
        // The first submit has no selfie: the screen must show the face-photo prompt and the
        // backend status must stay not_started, which shows that nothing was sent.
        screen.click("Start Identity Verification")
        screen.settle()
        assertTrue("Upload a clear photo of your face." in screen.texts())
        assertEquals("not_started", client.identityStatus)
        screen.pick("Selfie photo", file("selfie.png", w = 600, h = 800))
        screen.click("Start Identity Verification")
        screen.settle()
        // With the selfie added, the same button sends the request, and the backend records
        // pending together with the typed legal name.
        assertEquals("pending" to "Eleni Christou", client.identityStatus to client.identityName)
        assertTrue(screen.texts().containsAll(listOf("Status: pending", "Identity verification submitted for manual review.")))
    }

    @Test
    fun theBookPickupIsSavedTwiceUnderTwoLabelsAndOneIsDeleted() {
        val screen = signedIn()
        screen.choose("Search pickup", "Marina", "Limassol Marina")
        screen.openAccount("Addresses")
        screen.type("Label", "Home")
        screen.click("Save the pickup")
        screen.settle()
        screen.type("Label", "Work")
        screen.click("Default")
        // The second save has Default ticked, so only the second address is expected to be the
        // default.
        screen.click("Save the pickup")
        screen.settle()
        assertEquals(listOf("Home" to false, "Work" to true), client.addresses.map { it.label to it.isDefault })
        // Index 0 is the first Delete button, which belongs to the first row, Home; afterwards
        // Work is the only address left.
        screen.click("Delete", 0)
        assertEquals(listOf("Work"), client.addresses.map { it.label })
        assertTrue(screen.texts().containsAll(listOf("Work · default", "Limassol Marina, Limassol, Cyprus")) && "Home" !in screen.texts())
    }

    @Test
    fun twoCardsAreAddedTheSecondMadeDefaultAndTheFirstDeleted() {
        val screen = signedIn().openAccount("Cards")
        // Each list holds one card's values in the same order as the field labels it is zipped
        // with; a month typed as "1" is expected to show as 01 in the listing.
        listOf(listOf("Daily", "Visa", "4242", "12", "2099"), listOf("Travel", "Mastercard", "5555", "1", "2098")).forEach { card ->
            listOf("Nickname", "Brand", "Last 4 digits", "Month", "Year").zip(card).forEach { (field, value) -> screen.type(field, value) }
            screen.click("Save card")
            screen.settle()
        }
        assertTrue(screen.texts().containsAll(listOf("Daily · default", "Travel", "Mastercard •••• 5555  expires 01/2098")))
        // The first card saved became the default, so Make default applies to the second card;
        // Delete at index 0 then removes the first card, leaving the second as the sole default.
        screen.click("Make default")
        screen.settle()
        screen.click("Delete", 0)
        assertEquals(listOf("Travel" to true), client.cards.map { it.nickname to it.isDefault })
        assertTrue("Travel · default" in screen.texts() && "Daily" !in screen.texts())
    }

    @Test
    fun aTopUpAskedForIsListedUnderTheBalance() {
        val screen = signedIn().openAccount("Wallet")
        // The balance of 25.00 EUR is the stub account's starting value, shown before any top-up.
        assertTrue("Balance: 25.00 EUR" in screen.texts())
        screen.type("Amount", "20")
        screen.click("Request top-up")
        screen.settle()
        // The typed "20" reaches the backend as 20.0 and is listed back as pending.
        assertEquals(listOf(20.0), client.topups.map { it.amount })
        assertTrue(screen.texts().containsAll(listOf("Top-up 20.00 EUR · pending", "Add Money request sent for review.")))
    }

    @Test
    fun supportLoadsOnOpeningAndAMessageGoesWithAPicture() {
        val screen = signedIn()
        // The message is placed on the backend before Support is opened, so the assert shows that
        // opening the part loads it.
        client.support += Msg("s1", "support", "Maria", "How can we help?")
        screen.openAccount("Support")
        assertTrue("Maria: How can we help?" in screen.texts())
        screen.type("Message", "I left my umbrella.")
        screen.pick("Attach a picture", file("umbrella.png", w = 40, h = 30))
        screen.click("Send")
        screen.settle()
        assertEquals("I left my umbrella." to "umbrella.png", client.support.last().let { it.text to it.attachment })
        // The attachment row shows the file name followed by " · " and further text, so only the
        // prefix is checked.
        assertTrue(screen.texts().any { it.startsWith("umbrella.png · ") })
    }
}
