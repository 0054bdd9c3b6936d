/*
 * Tap handler that sets the notice as selected first, then passes it to the view model's
 * markNotice.
 */
package cy.com.taxi.limassol.client

import androidx.compose.runtime.MutableState
import cy.com.taxi.limassol.shared.Notice

internal class InboxNoticeClick(
    private val notice: Notice,
    private val vm: ClientViewModel,
    private val selected: MutableState<Notice?>
) : () -> Unit {
    override fun invoke() { selected.value = notice; vm.markNotice(notice) }
}
