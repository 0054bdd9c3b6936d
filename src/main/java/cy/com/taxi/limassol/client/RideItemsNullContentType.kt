package cy.com.taxi.limassol.client

// Default content type for list items: none.
internal object RideItemsNullContentType : (Any?) -> Nothing? {
    /**
     * Null for every ride, so all rows share one content type.
     */
    override fun invoke(item: Any?): Nothing? = null
}
