/*
 * Lets a lazy list ask for a notice's content type by index, using the given function.
 */
package cy.com.taxi.limassol.client

import cy.com.taxi.limassol.shared.Notice

internal class InboxItemContentType(
    private val contentType: (Notice) -> Any?,
    private val items: List<Notice>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
