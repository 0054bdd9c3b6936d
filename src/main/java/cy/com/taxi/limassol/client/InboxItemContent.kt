/*
 * Draws one inbox notice, picked by index, as a full-width glass card whose third argument is true
 * for unread notices. A tap both selects the notice and hands it to the view model.
 */
package cy.com.taxi.limassol.client

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import cy.com.taxi.limassol.shared.Notice
import cy.com.taxi.limassol.shared.TaxiGlassCard
import cy.com.taxi.limassol.shared.taxiRadiusMedium

@Composable
internal fun LazyItemScope.InboxItemContent(
    items: List<Notice>,
    index: Int,
    vm: ClientViewModel,
    selected: MutableState<Notice?>
) {
    val notice = items[index]
    TaxiGlassCard(
        Modifier
            .fillMaxWidth()
            .clickable(
                onClick = remember(
                    notice,
                    vm
                ) {
                    InboxNoticeClick(notice, vm, selected)
                }),
        taxiRadiusMedium,
        !notice.read
    ) {
        NoticeCardContent(notice)
    }
}
