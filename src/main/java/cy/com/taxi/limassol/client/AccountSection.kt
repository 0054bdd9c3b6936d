/*
 * Navigation for the Account section: a menu of tiles, where a tap stores a part name in saved
 * state and the next composition draws that part's panel under a back row. The settings flags on
 * the view model decide which tiles appear. Profile, Password and Sign out show whatever the flags
 * say. The panels for profile, password, passkeys and appearance are defined here; the identity,
 * address, card, wallet and support panels come from the account hub. PickImageButton, the shared
 * image picker used by several panels, also lives here.
 */
package cy.com.taxi.limassol.client

import android.net.Uri
import androidx.activity.compose.LocalActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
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
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import cy.com.taxi.limassol.shared.RemoteAvatar
import cy.com.taxi.limassol.shared.StepBackRow
import cy.com.taxi.limassol.shared.TaxiActionTile
import cy.com.taxi.limassol.shared.TaxiSectionLabel
import cy.com.taxi.limassol.shared.taxiBlack
import cy.com.taxi.limassol.shared.taxiOrange

/** The Account section: a tile a part, each part opening under a StepBackRow; a part shows only where its setting is on. */
@Composable
internal fun Account(vm: ClientViewModel) {
    // An empty string means the menu is shown; otherwise part holds the title of the tile that was
    // tapped. That title is also the key of the when below, so tile titles and branch strings must
    // match exactly. rememberSaveable keeps the open part across rotation.
    var part by rememberSaveable { mutableStateOf("") }
    val s = vm.settings
    val column = Modifier.fillMaxSize().verticalScroll(rememberScrollState())
    if (part.isNotEmpty()) {
        Column(column, Arrangement.spacedBy(10.dp)) {
            // Going back clears part, which returns the section to the tile menu on the next
            // composition.
            StepBackRow(part, vm.user?.name.orEmpty()) { part = "" }
            // A part string that no branch matches draws only the back row.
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
        // The early return keeps the menu from being drawn under an open part.
        return
    }
    // The Appearance tile shows if any one of the five user-override flags is on. AppearancePart
    // then shows only the groups whose own flag is on.
    val appearance = s.allowUserDarkMode || s.allowUserThemePreset || s.allowUserDensity || s.allowUserShapeStyle || s.allowUserSizeScale
    Column(column, Arrangement.spacedBy(8.dp)) {
        // takeIf turns a tile whose flag is off into null, and listOfNotNull drops it while
        // keeping the other tiles in order. Every tile sets part to its own title.
        listOfNotNull(
            Triple("Profile", "Name, email, phone, photo and notifications", Icons.Default.Person),
            Triple("Password", "Change your password", Icons.Default.Lock),
            Triple("Passkeys", "Sign in without a password", Icons.Default.Key).takeIf { s.passkeysEnabled },
            Triple("Appearance", "Dark mode, theme, density, shape and size", Icons.Default.Palette).takeIf { appearance },
            Triple("Identity", "Status: ${vm.user?.identityStatus.orEmpty().replace('_', ' ')}", Icons.Default.Badge).takeIf { s.clientIdentityEnabled },
            Triple("Addresses", "Your saved places", Icons.Default.Place).takeIf { s.clientAddressesEnabled },
            Triple("Cards", "Your payment cards", Icons.Default.CreditCard).takeIf { s.clientCardsEnabled },
            Triple("Wallet", "Balance and top-ups", Icons.Default.AccountBalanceWallet).takeIf { s.clientWalletEnabled },
            Triple("Support", "Chat with us", Icons.Default.SupportAgent).takeIf { s.supportChatEnabled },
        ).forEach { (title, subtitle, icon) -> TaxiActionTile(icon, title, subtitle, { part = title }) }
        // Sign out sits outside the flag list and shows the user's email as its subtitle, which is
        // empty when there is no user.
        TaxiActionTile(Icons.AutoMirrored.Filled.Logout, "Sign out", vm.user?.email.orEmpty(), { vm.logout() })
    }
}

/** A button that opens the system's image picker and hands on the picture chosen. */
@Composable
internal fun PickImageButton(label: String, onPicked: (Uri) -> Unit) {
    // GetContent gives null when the user backs out of the picker. The ?.let makes sure onPicked
    // runs only with a real Uri.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { it?.let(onPicked) }
    OutlinedButton({ picker.launch("image/*") }) { Text(label) }
}

@Composable
private fun ProfilePart(vm: ClientViewModel) {
    // With no user the panel draws nothing. The three fields take their values from user only on
    // first composition, because rememberSaveable ignores later changes to its initial value.
    val user = vm.user ?: return
    var name by rememberSaveable { mutableStateOf(user.name) }
    var email by rememberSaveable { mutableStateOf(user.email) }
    var phone by rememberSaveable { mutableStateOf(user.phone) }
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        // The avatar gets the API base URL and the stored image path, with a person icon as its
        // trailing content.
        RemoteAvatar(BuildConfig.API_URL, user.profileImage, Modifier.size(72.dp)) {
            Icon(Icons.Default.Person, null, Modifier.size(48.dp), tint = taxiOrange)
        }
        PickImageButton("Choose photo") { vm.saveProfilePhoto(it) }
        // Remove photo is offered only when a profile image path is set.
        if (user.profileImage.isNotBlank()) TextButton({ vm.deleteProfilePhoto() }) { Text("Remove photo") }
    }
    OutlinedTextField(name, { name = it }, Modifier.fillMaxWidth(), label = { Text("Name") }, singleLine = true)
    OutlinedTextField(email, { email = it }, Modifier.fillMaxWidth(), label = { Text("Email") }, singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email))
    OutlinedTextField(phone, { phone = it }, Modifier.fillMaxWidth(), label = { Text("Phone") }, singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone))
    // Name, email and phone are trimmed before they reach updateProfile.
    Button({ vm.updateProfile(name.trim(), email.trim(), phone.trim()) }, Modifier.fillMaxWidth()) { Text("Save profile") }
    // The switch shows user.notificationsEnabled and not local state, so it moves only once the
    // view model's user reflects the change.
    if (vm.settings.notificationsEnabled) Row(verticalAlignment = Alignment.CenterVertically) {
        Text("Notifications", Modifier.weight(1f), color = taxiBlack)
        Switch(user.notificationsEnabled, { vm.setNotifications(it) })
    }
    // The verification button is shown only while the user's email is unverified.
    if (!user.emailVerified) Button({ vm.resendCurrentVerification() }, Modifier.fillMaxWidth()) { Text("Send verification email") }
}

@Composable
private fun PasswordPart(vm: ClientViewModel) {
    var current by rememberSaveable { mutableStateOf("") }
    var new by rememberSaveable { mutableStateOf("") }
    var confirm by rememberSaveable { mutableStateOf("") }
    // Each triple is (label, value, setter), so the three masked fields share one definition.
    // Passwords are sent untrimmed, unlike the profile fields.
    listOf(Triple("Current password", current) { v: String -> current = v }, Triple("New password", new) { v: String -> new = v },
        Triple("Confirm new password", confirm) { v: String -> confirm = v }).forEach { (label, value, onChange) ->
        OutlinedTextField(value, onChange, Modifier.fillMaxWidth(), label = { Text(label) }, singleLine = true,
            visualTransformation = PasswordVisualTransformation(), keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password))
    }
    // The trailing lambda, which clears all three fields, is handed to changePassword as its
    // callback.
    Button({ vm.changePassword(current, new, confirm) { current = ""; new = ""; confirm = "" } }, Modifier.fillMaxWidth()) { Text("Change password") }
}

@Composable
private fun PasskeysPart(vm: ClientViewModel) {
    // LocalActivity can be null. In that case the Add passkey button does nothing.
    val activity = LocalActivity.current
    var label by rememberSaveable { mutableStateOf("This device") }
    // The passkey list is loaded once each time this panel enters composition.
    LaunchedEffect(Unit) { vm.loadPasskeys() }
    if (vm.passkeys.isEmpty()) Text("No passkeys yet.")
    vm.passkeys.forEach { p ->
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(p.label, Modifier.weight(1f), color = taxiBlack, fontWeight = FontWeight.Bold)
            TextButton({ vm.removePasskey(p.id) }) { Text("Remove") }
        }
    }
    OutlinedTextField(label, { label = it }, Modifier.fillMaxWidth(), label = { Text("Passkey name") }, singleLine = true)
    // The label is trimmed, so a label of only spaces is sent as an empty string.
    Button({ activity?.let { vm.createPasskey(it, label.trim()) } }, Modifier.fillMaxWidth()) { Text("Add passkey") }
}

@Composable
private fun AppearancePart(vm: ClientViewModel) {
    val s = vm.settings
    // Each group shows only when its setting allows it, and offers the values from the matching
    // ClientViewModel list.
    if (s.allowUserDarkMode) OverrideChips("Dark mode", ClientViewModel.darkModes, vm.darkModeOverride, vm::updateDarkModeOverride)
    if (s.allowUserThemePreset) OverrideChips("Theme", ClientViewModel.themePresets, vm.themePresetOverride, vm::updateThemePresetOverride)
    if (s.allowUserDensity) OverrideChips("Density", ClientViewModel.densities, vm.densityOverride, vm::updateDensityOverride)
    if (s.allowUserShapeStyle) OverrideChips("Shape style", ClientViewModel.shapeStyles, vm.shapeStyleOverride, vm::updateShapeStyleOverride)
    if (s.allowUserSizeScale) OverrideChips("Size", ClientViewModel.sizeScales, vm.sizeScaleOverride, vm::updateSizeScaleOverride)
}

/** "system" (no override) first, then the values the override takes. */
@Composable
private fun OverrideChips(title: String, values: List<String>, current: String, onPick: (String) -> Unit) {
    // The label comes before a horizontally scrolling row, so long value lists do not wrap.
    TaxiSectionLabel(title)
    Row(Modifier.horizontalScroll(rememberScrollState()), Arrangement.spacedBy(8.dp)) {
        (listOf("system") + values).forEach { FilterChip(current == it, { onPick(it) }, { Text(it.replace('_', ' ')) }) }
    }
}
