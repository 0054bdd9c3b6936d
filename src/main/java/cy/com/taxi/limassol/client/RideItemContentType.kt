/*
 * Lets a lazy list ask for a booking's content type by index, using the given function.
 */
package cy.com.taxi.limassol.client

import cy.com.taxi.limassol.shared.Booking

internal class RideItemContentType(
    private val contentType: (Booking) -> Any?,
    private val items: List<Booking>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
