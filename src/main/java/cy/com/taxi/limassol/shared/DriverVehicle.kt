/*
 * Holds one driver's vehicle as an immutable value: descriptive details, type and classes, active
 * and approved flags, and fare and commission figures.
 */
package cy.com.taxi.limassol.shared

/**
 * Only id and name are required. Omitted fields take defaults, such as the sedan4 type, and
 * nothing here keeps the two class lists the same length.
 */
data class DriverVehicle(
  val id: String,
  val name: String,
  val make: String = "",
  val model: String = "",
  val year: String = "",
  val color: String = "",
  val plate: String = "",
  val description: String = "",
  val image: String = "",
  val vehicleType: String = "sedan4",
  val vehicleTypeName: String = "4 Seater Sedan",
  val vehicleClasses: List<String> = emptyList(),
  val vehicleClassNames: List<String> = emptyList(),
  val active: Boolean = true,
  val approved: Boolean = true,
  val minimumFare: Double = 0.0,
  val baseFare: Double = 0.0,
  val perKm: Double = 0.0,
  val commissionType: String = "percent",
  val commissionValue: Double = 0.0
)
