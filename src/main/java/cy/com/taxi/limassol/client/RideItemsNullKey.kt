package cy.com.taxi.limassol.client

// Default content type for list items: none.
internal object RideItemsNullKey : Function1<@ParameterName(name = "item") Any?, Void?> {
    /**
     * Null for every ride, so all rows share one content type.
     */
    override fun invoke(item: Any?): Void? = null
}
