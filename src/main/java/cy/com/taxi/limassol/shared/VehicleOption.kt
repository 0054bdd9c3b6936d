/*
 * One selectable vehicle with its fare rates and capacity. Omitted fields default to empty text,
 * zero fares and four seats.
 */
package cy.com.taxi.limassol.shared

data class VehicleOption(
    val id: String,
    val className: String = "",
    val title: String,
    val value: String,
    val descriptor: String = "",
    val subtitle: String = "",
    val image: String = "",
    val minimumFare: Double = 0.0,
    val baseFare: Double = 0.0,
    val perKm: Double = 0.0,
    val capacity: Int = 4,
)
