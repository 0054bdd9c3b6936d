/*
 * Turns a per-item key function into a per-index lookup over items.
 */
package cy.com.taxi.limassol.client

class SearchPlaceKeyedItems(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
