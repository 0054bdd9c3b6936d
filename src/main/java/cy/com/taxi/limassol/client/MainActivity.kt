package cy.com.taxi.limassol.client

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import cy.com.taxi.limassol.shared.TaxiTheme

/** The client app's one activity: the ViewModel, the theme from its settings, and ClientScreen. */
class MainActivity : ComponentActivity() {
    private val vm: ClientViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Once per ViewModel (a recreated activity finds the marker), so polling never runs twice.
        if (vm.getCloseable<AutoCloseable>(STARTED) == null) {
            vm.startPolling()
            vm.loadBookingConfig()
            vm.addCloseable(STARTED, AutoCloseable {})
        }
        setContent {
            // "system" means no override.
            fun o(value: String) = value.takeIf { it != "system" }
            TaxiTheme(
                vm.settings, o(vm.darkModeOverride), o(vm.themePresetOverride), o(vm.densityOverride),
                o(vm.shapeStyleOverride), o(vm.sizeScaleOverride),
            ) { ClientScreen(vm) }
        }
    }

    private companion object {
        const val STARTED = "cy.com.taxi.limassol.client.started"
    }
}
