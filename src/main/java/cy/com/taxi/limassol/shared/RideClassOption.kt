/*
 * One ride class's naming and its fares: minimum, base and per-km amounts.
 */
package cy.com.taxi.limassol.shared

data class RideClassOption(
    val id: String,
    val name: String,
    val description: String,
    val badge: String,
    val minimumFare: Double,
    val baseFare: Double,
    val perKm: Double
)
