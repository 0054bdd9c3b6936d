package cy.com.taxi.limassol.client

// Default content type for list items: none.
internal object InboxItemsNullContentType : (Any?) -> Nothing? {
    /**
     * Null for every notice, so all rows share one content type.
     */
    override fun invoke(item: Any?): Nothing? = null
}
