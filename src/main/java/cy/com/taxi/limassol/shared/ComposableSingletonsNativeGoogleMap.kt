/*
 * Keeps fixed composable lambdas for the map screen: one that draws nothing, one title, and
 * several text labels.
 */
package cy.com.taxi.limassol.shared

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ComposableSingletonsNativeGoogleMapKt {
  /**
   * Draws nothing, for slots that need content but have none to show.
   */
  internal val emptyContent: @Composable () -> Unit = {
  }

  /**
   * The RowScope receiver on this and the other labels lets them fill any slot that takes a
   * row-scoped lambda, as Material 3 button content does.
   */
  internal val mapsSetupDetailsLabel: @Composable RowScope.() -> Unit = {
    Text("Maps setup details")
  }

  internal val retryMapLabel: @Composable RowScope.() -> Unit = {
    Text("Retry map")
  }

  internal val closeLabel: @Composable RowScope.() -> Unit = {
    Text("Close")
  }

  internal val googleMapsSetupTitle: @Composable () -> Unit = {
    Text("Google Maps setup")
  }

  internal val updatePlayServicesLabel: @Composable RowScope.() -> Unit = {
    Text("Update Google Play services")
  }
}
