package cy.com.taxi.limassol.shared

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ComposableSingletonsNativeGoogleMapKt {
  /**
   * Draws nothing when invoked.
   */
  internal val `lambda$-988017968`: @Composable () -> Unit = {
  }

  /**
   * The RowScope receivers let these text lambdas fill Row-scoped slots, such as button content.
   */
  internal val `lambda$-2131725483`: @Composable RowScope.() -> Unit = {
    Text("Maps setup details")
  }

  internal val `lambda$-2046246631`: @Composable RowScope.() -> Unit = {
    Text("Retry map")
  }

  internal val `lambda$472645591`: @Composable RowScope.() -> Unit = {
    Text("Close")
  }

  internal val `lambda$1742266418`: @Composable () -> Unit = {
    Text("Google Maps setup")
  }

  internal val `lambda$-808838740`: @Composable RowScope.() -> Unit = {
    Text("Update Google Play services")
  }
}
