/*
 * Keeps one shared composable lambda that draws the top bar's back arrow.
 */
package cy.com.taxi.limassol.shared

import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal object ComposableSingletonsGlassUiKt {
  // Back arrow icon used by the top bar
  internal val backArrowIcon: @Composable () -> Unit = {
    Icon(
      imageVector = Icons.AutoMirrored.Filled.ArrowBack,
      contentDescription = "Back",
      modifier = Modifier.padding(8.dp),
      tint = taxiBlack
    )
  }
}
