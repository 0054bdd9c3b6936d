package cy.com.taxi.limassol.client

// Default content type for list items: none.
internal object InboxItemsNullKey : Function1<@ParameterName(name = "item") Any?, Void?> {
    /**
     * Null for every notice, so all rows share one content type.
     */
    override fun invoke(item: Any?): Void? = null
}
