/*
 * Bundles booking choice lists with a payments flag; the vehicle and class option lists default to
 * empty.
 */
package cy.com.taxi.limassol.shared

data class BookingConfig(
    val vehicles: List<String>,
    val services: List<String>,
    val paymentMethods: List<String>,
    val paymentsEnabled: Boolean,
    val vehicleOptions: List<VehicleOption> = emptyList(),
    val classOptions: List<RideClassOption> = emptyList()
)
