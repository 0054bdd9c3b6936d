package cy.com.taxi.limassol.client

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Logout
import androidx.compose.material.icons.filled.AccountBalanceWallet
import androidx.compose.material.icons.filled.Badge
import androidx.compose.material.icons.filled.CreditCard
import androidx.compose.material.icons.filled.Key
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Palette
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Place
import androidx.compose.material.icons.filled.SupportAgent
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import cy.com.taxi.limassol.shared.StepBackRow
import cy.com.taxi.limassol.shared.TaxiActionTile

/** The Account section: a tile a part, each part opening under a StepBackRow; a part shows only where its setting is on. */
@Composable
internal fun Account(vm: ClientViewModel) {
    var part by rememberSaveable { mutableStateOf("") }
    val s = vm.settings
    val column = Modifier.fillMaxSize().verticalScroll(rememberScrollState())
    if (part.isNotEmpty()) {
        Column(column, Arrangement.spacedBy(10.dp)) {
            StepBackRow(part, vm.user?.name.orEmpty()) { part = "" }
            when (part) {
                "Profile" -> ProfilePart(vm)
                "Password" -> PasswordPart(vm)
                "Passkeys" -> PasskeysPart(vm)
                "Appearance" -> AppearancePart(vm)
                "Identity" -> IdentityPart(vm)
                "Addresses" -> AddressesPart(vm)
                "Cards" -> CardsPart(vm)
                "Wallet" -> WalletPart(vm)
                "Support" -> SupportPart(vm)
            }
        }
        return
    }
    val appearance = s.allowUserDarkMode || s.allowUserThemePreset || s.allowUserDensity || s.allowUserShapeStyle || s.allowUserSizeScale
    Column(column, Arrangement.spacedBy(8.dp)) {
        listOfNotNull(
            Triple("Profile", "Name, email, phone, photo and notifications", Icons.Default.Person),
            Triple("Password", "Change your password", Icons.Default.Lock),
            Triple("Passkeys", "Sign in without a password", Icons.Default.Key).takeIf { s.passkeysEnabled },
            Triple("Appearance", "Dark mode, theme, density, shape and size", Icons.Default.Palette).takeIf { appearance },
            Triple("Identity", vm.user?.identityStatus.orEmpty(), Icons.Default.Badge).takeIf { s.clientIdentityEnabled },
            Triple("Addresses", "Your saved places", Icons.Default.Place).takeIf { s.clientAddressesEnabled },
            Triple("Cards", "Your payment cards", Icons.Default.CreditCard).takeIf { s.clientCardsEnabled },
            Triple("Wallet", "Balance and top-ups", Icons.Default.AccountBalanceWallet).takeIf { s.clientWalletEnabled },
            Triple("Support", "Chat with us", Icons.Default.SupportAgent).takeIf { s.supportChatEnabled },
        ).forEach { (title, subtitle, icon) -> TaxiActionTile(icon, title, subtitle, { part = title }) }
        TaxiActionTile(Icons.AutoMirrored.Filled.Logout, "Sign out", vm.user?.email.orEmpty(), { vm.logout() })
    }
}

/** A button that opens the system's image picker and hands on the picture chosen. */
@Composable
internal fun PickImageButton(label: String, onPicked: (Uri) -> Unit) {
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { it?.let(onPicked) }
    OutlinedButton({ picker.launch("image/*") }) { Text(label) }
}

@Composable private fun ProfilePart(vm: ClientViewModel) {}
@Composable private fun PasswordPart(vm: ClientViewModel) {}
@Composable private fun PasskeysPart(vm: ClientViewModel) {}
@Composable private fun AppearancePart(vm: ClientViewModel) {}
