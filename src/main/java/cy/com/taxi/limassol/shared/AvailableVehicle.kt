/*
 * Holds one vehicle entry with driver, vehicle, class, fare, online status and rating data as an
 * immutable value with generated equality and copy.
 */
package cy.com.taxi.limassol.shared

/**
 * Only value must be supplied; other fields default to empty strings, zero, false, the economy
 * class, or -1.0 for distanceToPickupKm.
 */
data class AvailableVehicle(
    val value: String,
    val driverId: String = "",
    val driverName: String = "",
    val driverPhone: String = "",
    val driverProfileImage: String = "",
    val vehicleType: String = "",
    val vehicleTypeName: String = "",
    val vehicleClass: String = "economy",
    val vehicleClassName: String = "Economy",
    val name: String = "",
    val make: String = "",
    val model: String = "",
    val year: String = "",
    val color: String = "",
    val plate: String = "",
    val description: String = "",
    val image: String = "",
    val minimumFare: Double = 0.0,
    val baseFare: Double = 0.0,
    val perKm: Double = 0.0,
    val online: Boolean = false,
    val live: Boolean = false,
    val distanceToPickupKm: Double = -1.0,
    val etaMinutes: Int = 0,
    val ratingAverage: Double = 0.0,
    val ratingCount: Int = 0
)
