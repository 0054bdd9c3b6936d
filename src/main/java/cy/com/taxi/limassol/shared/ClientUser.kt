/*
 * Holds a client's profile; built from only id, name, email and phone, it defaults to
 * notifications on, email verified, "client" account, and zero ratings and trips.
 */
package cy.com.taxi.limassol.shared

data class ClientUser(
    val id: String,
    val name: String,
    val email: String,
    val phone: String,
    val notificationsEnabled: Boolean = true,
    val profileImage: String = "",
    val identityStatus: String = "not_started",
    val emailVerified: Boolean = true,
    val accountType: String = "client",
    val ratingAverage: Double = 0.0,
    val ratingCount: Int = 0,
    val totalTrips: Int = 0
)
