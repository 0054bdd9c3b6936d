/*
 * Bundles the user, settings, bookings and notifications with hub and support data, which fall
 * back to defaults when omitted.
 */
package cy.com.taxi.limassol.shared

data class ClientSync(
    val user: ClientUser,
    val settings: AppSettings,
    val bookings: List<Booking>,
    val notifications: List<Notice>,
    val hub: ClientHub = ClientHub(),
    val support: SupportThread = SupportThread()
)
