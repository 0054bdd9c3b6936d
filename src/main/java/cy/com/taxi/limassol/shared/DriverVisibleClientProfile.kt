/*
 * Bundles client identity, ride counts, account flags and notes into one immutable value; every
 * field has a default, so the no-argument constructor yields a placeholder profile named Client.
 */
package cy.com.taxi.limassol.shared

data class DriverVisibleClientProfile(
    val id: String = "",
    val name: String = "Client",
    val phone: String = "",
    val profileImage: String = "",
    val identityStatus: String = "not_started",
    val identityVerified: Boolean = false,
    val memberSince: String = "",
    val completedRides: Int = 0,
    val totalRides: Int = 0,
    val cancelledRides: Int = 0,
    val accountStatus: String = "Active",
    val businessAccount: Boolean = false,
    val accountAgeDays: Int = 0,
    val passengerNotes: String = "",
    val rating: RatingSummary = RatingSummary()
)
