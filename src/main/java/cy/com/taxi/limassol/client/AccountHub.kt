/*
 * Screens for the client's account parts: the identity check, saved addresses, payment cards, the
 * wallet with its top-ups, and the support chat. Each part reads its lists straight from
 * ClientViewModel on every recomposition and sends its form through one view-model call. Form
 * inputs live in rememberSaveable state, so typed values survive a configuration change. The
 * private helpers Item, Field and DefaultSwitch give every list row and form field the same look.
 * Text inputs are trimmed before sending, and numbers that fail to parse are sent as zero.
 */
package cy.com.taxi.limassol.client

import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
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
import androidx.compose.ui.unit.dp
import cy.com.taxi.limassol.shared.TaxiGlassCard
import cy.com.taxi.limassol.shared.taxiBlack
import cy.com.taxi.limassol.shared.taxiDanger

/** The identity check: its status and the settings' texts, legal name, document type, three photos. */
@Composable internal fun IdentityPart(vm: ClientViewModel) {
    val s = vm.settings
    var legalName by rememberSaveable { mutableStateOf("") }
    var type by rememberSaveable { mutableStateOf("id_card") }
    // The three sides are a fixed list in a fixed order, so each rememberSaveable keeps the same
    // call position and its photo across recompositions. Each pair is (side name, state), and it
    // feeds both the picker buttons and the submit call.
    val photos = listOf("Front", "Back", "Selfie").map { it to rememberSaveable { mutableStateOf<Uri?>(null) } }
    // Underscores in the status token show as spaces, for example "pending_review" becomes
    // "pending review". A null user shows an empty status.
    Text("Status: ${vm.user?.identityStatus.orEmpty().replace('_', ' ')}", fontWeight = FontWeight.Bold)
    Text(s.clientIdentityGuideTitle, color = taxiBlack, fontWeight = FontWeight.Bold)
    Text(s.clientIdentityGuideBody)
    Text(s.clientIdentitySafetyText)
    Field("Legal name", legalName) { legalName = it }
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Each chip stores the token ("id_card" or "passport") in type and shows only the readable
        // name. The token is what submitIdentity receives.
        listOf("id_card" to "ID card", "passport" to "Passport").forEach { (value, name) -> FilterChip(type == value, { type = value }, { Text(name) }) }
    }
    // The label gains a tick once a picture is chosen. A cancelled picker keeps the earlier photo,
    // because PickImageButton calls back only with a non-null Uri.
    photos.forEach { (side, photo) -> PickImageButton(if (photo.value == null) "$side photo" else "$side photo ✓") { photo.value = it } }
    // Destructuring takes the states in list order (Front, Back, Selfie), which matches the
    // argument order of submitIdentity. A side that has no picture is passed as null.
    val (front, back, selfie) = photos.map { it.second.value }
    Button({ vm.submitIdentity(legalName.trim(), type, front, back, selfie) }, Modifier.fillMaxWidth()) { Text(s.clientIdentityStartLabel) }
}

/** The saved addresses with Delete; the pickup chosen in Book can be saved under a label. */
@Composable internal fun AddressesPart(vm: ClientViewModel) {
    var label by rememberSaveable { mutableStateOf("") }
    var isDefault by rememberSaveable { mutableStateOf(false) }
    // The default address is marked with "· default" after its label.
    vm.hub.addresses.forEach { a ->
        Item(if (a.isDefault) "${a.label} · default" else a.label, a.address) {
            TextButton({ vm.deleteAddress(a.id) }) { Text("Delete", color = taxiDanger) }
        }
    }
    // The local val lets the null check smart-cast pickup for the rest of the function, and the
    // save lambda captures this value.
    val pickup = vm.pickup
    if (pickup == null) {
        Text("Choose a pickup in Book to save it here.")
        // Without a pickup the function returns early: the saved list above still shows, but the
        // label field and save button are not drawn.
        return
    }
    Text("Pickup: ${pickup.label}")
    Field("Label", label) { label = it }
    DefaultSwitch(isDefault) { isDefault = it }
    // The trimmed label, the pickup captured at this composition and the switch value are handed
    // to saveAddress inside vm.perform.
    Button({ vm.perform { saveAddress(label.trim(), pickup, isDefault) } }, Modifier.fillMaxWidth()) { Text("Save the pickup") }
}

/** The payment cards with Make default and Delete, and a form for a new one. */
@Composable internal fun CardsPart(vm: ClientViewModel) {
    var nickname by rememberSaveable { mutableStateOf("") }
    var brand by rememberSaveable { mutableStateOf("") }
    var last4 by rememberSaveable { mutableStateOf("") }
    var month by rememberSaveable { mutableStateOf("") }
    var year by rememberSaveable { mutableStateOf("") }
    var isDefault by rememberSaveable { mutableStateOf(false) }
    vm.hub.cards.forEach { c ->
        Item(if (c.isDefault) "${c.nickname} · default" else c.nickname, "${c.brand} •••• ${c.last4}  expires %02d/%d".format(c.expMonth, c.expYear)) {
            // A card that is already the default gets no Make default button.
            if (!c.isDefault) TextButton({ vm.perform { setDefaultCard(c.id) } }) { Text("Make default") }
            TextButton({ vm.deleteCard(c.id) }) { Text("Delete", color = taxiDanger) }
        }
    }
    Field("Nickname", nickname) { nickname = it }
    Field("Brand", brand) { brand = it }
    Field("Last 4 digits", last4) { last4 = it }
    Field("Month", month) { month = it }
    Field("Year", year) { year = it }
    DefaultSwitch(isDefault) { isDefault = it }
    // A month or year that does not parse as an integer is sent as 0. For example, a blank Month
    // field gives 0.
    Button({ vm.perform { saveCard(nickname.trim(), brand.trim(), last4.trim(), month.trim().toIntOrNull() ?: 0, year.trim().toIntOrNull() ?: 0, isDefault) } },
        Modifier.fillMaxWidth()) { Text("Save card") }
}

/** The wallet's balance and top-up requests, and a top-up to ask for. */
@Composable internal fun WalletPart(vm: ClientViewModel) {
    var amount by rememberSaveable { mutableStateOf("") }
    val wallet = vm.hub.wallet
    // %.2f rounds to two decimals, so a balance of 12.5 with currency "EUR" shows as "12.50 EUR".
    Text("Balance: %.2f %s".format(wallet.balance, wallet.currency), color = taxiBlack, fontWeight = FontWeight.Bold)
    // Top-up rows have no buttons, so the trailing lambda is empty. Each row uses the wallet's
    // currency, not a currency of its own.
    wallet.topupRequests.forEach { Item("Top-up %.2f %s · %s".format(it.amount, wallet.currency, it.status), it.createdAt) {} }
    Field("Amount", amount) { amount = it }
    Button({ vm.requestWalletTopup(amount.trim().toDoubleOrNull() ?: 0.0) }, Modifier.fillMaxWidth()) { Text("Request top-up") }
}

/** The support chat, loaded on opening; a message with an optional picture. */
@Composable internal fun SupportPart(vm: ClientViewModel) {
    var text by rememberSaveable { mutableStateOf("") }
    var picture by rememberSaveable { mutableStateOf<Uri?>(null) }
    // Keyed on Unit, the load runs once each time the part enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { vm.loadSupport() }
    // The detail joins only the non-blank parts, so a message without an attachment shows just its
    // time.
    vm.support.messages.forEach { Item("${it.name}: ${it.message}", listOf(it.attachmentName, it.createdAt).filter(String::isNotBlank).joinToString(" · ")) {} }
    OutlinedTextField(text, { text = it }, Modifier.fillMaxWidth(), label = { Text("Message") })
    PickImageButton(if (picture == null) "Attach a picture" else "Picture attached ✓") { picture = it }
    // Both fields are cleared as soon as sendSupport returns; the result of the send is not waited
    // for.
    Button({ vm.sendSupport(text.trim(), picture); text = ""; picture = null }, Modifier.fillMaxWidth()) { Text("Send") }
}

/** One row of a list: title and detail, and the row's buttons. */
@Composable private fun Item(title: String, detail: String, buttons: @Composable () -> Unit) {
    TaxiGlassCard(Modifier.fillMaxWidth()) {
        Row(Modifier.padding(start = 14.dp), verticalAlignment = Alignment.CenterVertically) {
            // weight(1f) gives the text column the width left over, which keeps the row's buttons
            // at the trailing end.
            Column(Modifier.weight(1f).padding(vertical = 10.dp)) {
                Text(title, color = taxiBlack, fontWeight = FontWeight.Bold)
                // A blank detail draws no second line.
                if (detail.isNotBlank()) Text(detail)
            }
            buttons()
        }
    }
}

@Composable private fun Field(label: String, value: String, onChange: (String) -> Unit) =
    OutlinedTextField(value, onChange, Modifier.fillMaxWidth(), label = { Text(label) }, singleLine = true)

@Composable private fun DefaultSwitch(checked: Boolean, onChange: (Boolean) -> Unit) {
    // The whole row is toggleable and the Switch gets a null callback. A tap is therefore handled
    // once by the row, and the "Default" label is tappable too.
    Row(Modifier.toggleable(checked, onValueChange = onChange), verticalAlignment = Alignment.CenterVertically) {
        Switch(checked, null)
        Text("Default", Modifier.padding(start = 10.dp))
    }
}
