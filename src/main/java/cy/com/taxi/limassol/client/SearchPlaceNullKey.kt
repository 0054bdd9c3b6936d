/*
 * Key function that returns null for every item, whatever is passed.
 */
package cy.com.taxi.limassol.client

object SearchPlaceNullKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
