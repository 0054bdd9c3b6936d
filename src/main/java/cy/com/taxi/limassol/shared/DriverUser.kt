/*
 * Holds one driver's profile, online and notification state, vehicles, commission settings, rating
 * and acceptance figures and warnings as immutable values, where only id, name, email and phone
 * must be given and every other field has a default.
 */
package cy.com.taxi.limassol.shared

/**
 * Being a data class, equality compares every field, including the lists, and a change is made
 * with copy, such as copy(online = true).
 */
data class DriverUser(
    val id: String,
    val name: String,
    val email: String,
    val phone: String,
    val notificationsEnabled: Boolean = true,
    val online: Boolean = false,
    val vehicle: String = "",
    val plate: String = "",
    val balance: Double = 0.0,
    val commissionType: String = "percent",
    val commissionValue: Double = 0.0,
    val profileImage: String = "",
    val ratingAverage: Double = 0.0,
    val ratingCount: Int = 0,
    val acceptanceRate: Double = 0.0,
    val offersCount: Int = 0,
    val acceptedCount: Int = 0,
    val vehicleClasses: List<String> = emptyList(),
    val vehicleClassNames: List<String> = emptyList(),
    val vehicleType: String = "",
    val vehicleTypeName: String = "",
    val vehicles: List<DriverVehicle> = emptyList(),
    val activeVehicleId: String = "",
    val activeVehicleClass: String = "",
    val warnings: List<DriverWarning> = emptyList(),
    val totalTrips: Int = 0
)
