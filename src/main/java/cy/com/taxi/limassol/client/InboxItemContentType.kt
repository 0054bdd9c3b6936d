package cy.com.taxi.limassol.client

import cy.com.taxi.limassol.shared.Notice

internal class InboxItemContentType(
    private val contentType: Function1<Notice, Any?>,
    private val items: List<Notice>
) : Function1<@ParameterName(name = "index") Int, Any?> {
    /**
     * Same index rule as InboxItemKey; a null result means no content type.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
