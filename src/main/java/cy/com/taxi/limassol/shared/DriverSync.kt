/*
 * Bundles a driver's user, settings, bookings and notices; support defaults to a new
 * SupportThread, expenses and withdrawals to empty lists.
 */
package cy.com.taxi.limassol.shared

data class DriverSync(
    val driver: DriverUser,
    val settings: AppSettings,
    val bookings: List<Booking>,
    val notifications: List<Notice>,
    val support: SupportThread = SupportThread(),
    val expenses: List<DriverExpense> = emptyList(),
    val withdrawals: List<DriverWithdrawal> = emptyList()
)
