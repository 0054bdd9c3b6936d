/*
 * Maps a list index to the key of its booking, for lazy list items.
 */
package cy.com.taxi.limassol.client

import cy.com.taxi.limassol.shared.Booking

internal class RideItemKey(
    private val key: (Booking) -> Any,
    private val items: List<Booking>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
