/*
 * Draws the content of one notice card as a row with an icon tile, a text column and a trailing
 * chevron. Every styling choice comes from three parts of the Notice: whether its reference is
 * non-blank, whether its source contains "marketing" (ignoring case), and its read flag. The
 * function is declared on BoxScope, so callers place it inside a Box. The rounded pill in the
 * footer is filled by InboxNoticeBadge.
 */
package cy.com.taxi.limassol.client

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Campaign
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.LocalTaxi
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cy.com.taxi.limassol.shared.Notice
import cy.com.taxi.limassol.shared.taxiBlack
import cy.com.taxi.limassol.shared.taxiMuted
import cy.com.taxi.limassol.shared.taxiOrange
import cy.com.taxi.limassol.shared.taxiOrangeSoft
import cy.com.taxi.limassol.shared.taxiSurface
import cy.com.taxi.limassol.shared.taxiYellowSoft

@Composable
internal fun BoxScope.NoticeCardContent(notice: Notice) {
    Row(
        modifier = Modifier.padding(horizontal = 12.dp, vertical = 11.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        // The tile gets the soft orange fill only for notices with a non-blank reference. All
        // other notices get the plain surface colour.
        Box(
            modifier = Modifier
                .size(36.dp)
                .background(
                    if (notice.reference.isNotBlank()) taxiOrangeSoft else taxiSurface,
                    RoundedCornerShape(12.dp),
                ),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                imageVector = when {
                    // The order of the branches matters because the first true one wins. A notice
                    // with both a reference and a marketing source shows the taxi icon, not the
                    // campaign icon.
                    notice.reference.isNotBlank() -> Icons.Default.LocalTaxi
                    notice.source.contains("marketing", ignoreCase = true) -> Icons.Default.Campaign
                    else -> Icons.Default.Notifications
                },
                contentDescription = null,
                modifier = Modifier.size(19.dp),
                tint = taxiOrange,
            )
        }
        Spacer(Modifier.width(10.dp))
        // Weight 1f makes the column take all the width left between the 36dp tile and the
        // chevron. This keeps the chevron pinned to the end however long the text is.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The title's own weight lets it shrink and end in an ellipsis, so the unread dot
                // beside it is never pushed off the row. Read notices use Bold, while unread
                // notices use the heavier Black weight.
                Text(
                    notice.title,
                    modifier = Modifier.weight(1f),
                    color = taxiBlack,
                    fontSize = 13.sp,
                    fontWeight = if (notice.read) FontWeight.Bold else FontWeight.Black,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
                // Unread notices get an extra 6dp gap and an 8dp orange dot. Read notices get
                // neither, so their title takes the full row width.
                if (!notice.read) {
                    Spacer(Modifier.width(6.dp))
                    Box(
                        modifier = Modifier
                            .size(8.dp)
                            .background(taxiOrange, CircleShape),
                    )
                }
            }
            // The body preview is capped at two lines and ends in an ellipsis.
            Text(
                notice.body,
                modifier = Modifier.padding(top = 2.dp),
                color = taxiMuted,
                fontSize = 10.5.sp,
                lineHeight = 14.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 2,
            )
            Row(
                modifier = Modifier.padding(top = 7.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The pill's colour depends only on the source, not on the reference. A marketing
                // notice that also has a reference shows the orange taxi tile with a yellow pill.
                // Percent 50 rounds both ends fully.
                Surface(
                    shape = RoundedCornerShape(50),
                    color = if (notice.source.contains("marketing", ignoreCase = true)) taxiYellowSoft else taxiOrangeSoft,
                ) {
                    InboxNoticeBadge(notice)
                }
                Spacer(Modifier.width(6.dp))
                // Blank parts are dropped before joining. With createdAt "A" and reference "B" the
                // text is "A · B". If only createdAt is set it is "A", and if both are blank the
                // text is empty.
                Text(
                    listOf(notice.createdAt, notice.reference)
                        .filter { it.isNotBlank() }
                        .joinToString(" · "),
                    color = taxiMuted,
                    fontSize = 9.sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
            }
        }
        // The chevron sits outside the weighted column, so it always keeps its 18dp size at the
        // row's end.
        Icon(
            imageVector = Icons.Default.ChevronRight,
            contentDescription = null,
            modifier = Modifier
                .size(18.dp)
                .padding(top = 1.dp),
            tint = taxiMuted,
        )
    }
}
