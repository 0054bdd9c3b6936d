/*
 * Maps a list index to the key of its notice, for lazy list items.
 */
package cy.com.taxi.limassol.client

import cy.com.taxi.limassol.shared.Notice

internal class InboxItemKey(
    private val key: (Notice) -> Any,
    private val items: List<Notice>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
