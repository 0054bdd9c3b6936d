/*
 * Top-level UI of the client app. ClientScreen shows sign-in while vm.user is null and the four
 * tabbed sections otherwise, over a backdrop with error and message banners and a loading overlay.
 * Sections switches between tabs and holds the ride picked for rating, which it shares between
 * Rides and the rating dialog. Book runs the booking flow: a debounced place search, a map whose
 * taps set the pickup and then the destination, and, once both are set, the Quote form that asks
 * for a route and creates the booking. Rides, RideDetails, Inbox and the dialogs read lists from
 * the view model, and every change they make goes through a view-model call.
 */
package cy.com.taxi.limassol.client

import android.net.Uri
import androidx.activity.compose.LocalActivity
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.DirectionsCar
import androidx.compose.material.icons.filled.DoneAll
import androidx.compose.material.icons.filled.Inbox
import androidx.compose.material.icons.filled.LocalTaxi
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Report
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.StarBorder
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.maps.android.compose.Marker
import com.google.maps.android.compose.rememberCameraPositionState
import com.google.maps.android.compose.rememberUpdatedMarkerState
import cy.com.taxi.limassol.shared.Booking
import cy.com.taxi.limassol.shared.NativeGoogleMap
import cy.com.taxi.limassol.shared.Notice
import cy.com.taxi.limassol.shared.PlaceSuggestion
import cy.com.taxi.limassol.shared.RemoteLogo
import cy.com.taxi.limassol.shared.StepBackRow
import cy.com.taxi.limassol.shared.TaxiActionTile
import cy.com.taxi.limassol.shared.TaxiAppBackdrop
import cy.com.taxi.limassol.shared.TaxiGlassCard
import cy.com.taxi.limassol.shared.TaxiLoadingOverlay
import cy.com.taxi.limassol.shared.TaxiSectionLabel
import cy.com.taxi.limassol.shared.letterMarkerIcon
import cy.com.taxi.limassol.shared.taxiBlack
import cy.com.taxi.limassol.shared.taxiDanger
import cy.com.taxi.limassol.shared.taxiMarkerIcon
import cy.com.taxi.limassol.shared.taxiOrange
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** The client's one screen: sign-in while signed out, else the Book / Rides / Inbox / Account sections. */
@Composable
internal fun ClientScreen(vm: ClientViewModel) {
    TaxiAppBackdrop(Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize()) {
            Column(Modifier.padding(horizontal = 16.dp).padding(top = 12.dp)) {
                // Errors show in the danger colour and messages in black. Each close button clears
                // only its own banner.
                vm.error?.let { Banner(it, true, vm::clearError) }
                vm.message?.let { Banner(it, false, vm::clearMessage) }
            }
            // vm.user alone decides between sign-in and the signed-in sections.
            if (vm.user == null) SignIn(vm) else Sections(vm)
        }
        // The overlay is drawn after the column, so it sits on top of everything. It gets the
        // loading flag and the setting that turns its animation on.
        TaxiLoadingOverlay(vm.loading, enabled = vm.settings.loadingAnimationEnabled)
    }
}

@Composable
private fun Banner(text: String, error: Boolean, onClose: () -> Unit) {
    TaxiGlassCard(Modifier.fillMaxWidth().padding(bottom = 8.dp), strong = true) {
        Row(Modifier.padding(start = 14.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(text, Modifier.weight(1f), color = if (error) taxiDanger else taxiBlack)
            IconButton(onClose) { Icon(Icons.Default.Close, "Dismiss") }
        }
    }
}

@Composable
private fun SignIn(vm: ClientViewModel) {
    var email by rememberSaveable { mutableStateOf("") }
    var password by rememberSaveable { mutableStateOf("") }
    var code by rememberSaveable { mutableStateOf("") }
    var name by rememberSaveable { mutableStateOf("") }
    var phone by rememberSaveable { mutableStateOf("") }
    // "signin", "register" or "forgot".
    var mode by rememberSaveable { mutableStateOf("signin") }
    // The password reset request whose code was sent, while its code step shows.
    var resetId by rememberSaveable { mutableStateOf("") }
    // resetMessage holds the text that came back with the reset request and is shown above the
    // code field.
    var resetMessage by rememberSaveable { mutableStateOf("") }
    val activity = LocalActivity.current
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp),
        Arrangement.spacedBy(12.dp), Alignment.CenterHorizontally,
    ) {
        RemoteLogo(BuildConfig.API_URL, vm.settings.clientLoginLogo, Modifier.size(88.dp)) {
            Icon(Icons.Default.LocalTaxi, null, Modifier.size(64.dp), tint = taxiOrange)
        }
        Text(vm.settings.clientAppName, color = taxiBlack, fontSize = 26.sp, fontWeight = FontWeight.Black)
        TaxiGlassCard(Modifier.fillMaxWidth()) {
            Column(Modifier.padding(16.dp), Arrangement.spacedBy(10.dp)) {
                val pending = vm.pendingVerification
                // The field lambdas share one set of state, so an email typed for sign-in carries
                // over to registration and to the reset form. The password is shared the same way,
                // which is why the reset steps clear it.
                val emailField = @Composable {
                    OutlinedTextField(email, { email = it }, Modifier.fillMaxWidth(), label = { Text("Email") }, singleLine = true,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email))
                }
                val passwordField = @Composable { label: String ->
                    OutlinedTextField(password, { password = it }, Modifier.fillMaxWidth(), label = { Text(label) }, singleLine = true,
                        visualTransformation = PasswordVisualTransformation(),
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password))
                }
                val codeField = @Composable {
                    OutlinedTextField(code, { code = it }, Modifier.fillMaxWidth(), label = { Text("Code") }, singleLine = true,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword))
                }
                // Clearing resetId as well means the next Forgot password starts again at the
                // email step and not at the code step.
                val backToSignIn = @Composable { TextButton({ mode = "signin"; resetId = "" }, Modifier.fillMaxWidth()) { Text("Back to sign in") } }
                // A pending email verification wins over mode, so the code step shows whichever
                // form started it.
                if (pending != null) {
                    TaxiSectionLabel("Verify your email")
                    Text("Enter the 6-digit code sent to ${pending.email}.")
                    codeField()
                    Button({ vm.verifyRegistration(code.trim()) }, Modifier.fillMaxWidth()) { Text("Verify") }
                    TextButton({ vm.resendVerification() }, Modifier.fillMaxWidth()) { Text("Send a new code") }
                    TextButton({ vm.cancelVerification() }, Modifier.fillMaxWidth()) { Text("Back") }
                } else if (mode == "register") {
                    TaxiSectionLabel("Create account")
                    OutlinedTextField(name, { name = it }, Modifier.fillMaxWidth(), label = { Text("Name") }, singleLine = true)
                    emailField()
                    OutlinedTextField(phone, { phone = it }, Modifier.fillMaxWidth(), label = { Text("Phone") }, singleLine = true,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone))
                    passwordField("Password")
                    Button({ vm.register(name.trim(), email.trim(), phone.trim(), password) }, Modifier.fillMaxWidth()) { Text("Create account") }
                    backToSignIn()
                } else if (mode == "forgot") {
                    TaxiSectionLabel("Forgot password")
                    if (resetId.isEmpty()) {
                        emailField()
                        // On success the callback stores the request id, which switches this block
                        // to the code step. It also clears code and password, so the new password
                        // field starts blank.
                        Button({ vm.requestPasswordReset(email.trim()) { resetId = it.requestId; resetMessage = it.message; code = ""; password = "" } },
                            Modifier.fillMaxWidth()) { Text("Send code") }
                    } else {
                        Text(resetMessage)
                        codeField()
                        passwordField("New password")
                        // After a successful reset the form returns to sign-in with the password
                        // cleared and the email kept.
                        Button({ vm.finishPasswordReset(resetId, code.trim(), password) { mode = "signin"; resetId = ""; password = "" } },
                            Modifier.fillMaxWidth()) { Text("Reset password") }
                    }
                    backToSignIn()
                } else {
                    TaxiSectionLabel("Your account")
                    emailField()
                    passwordField("Password")
                    Button({ vm.login(email.trim(), password) }, Modifier.fillMaxWidth()) { Text("Sign in") }
                    if (vm.settings.passkeysEnabled) {
                        // With no current activity, the passkey sign-in tap does nothing.
                        TextButton({ activity?.let { vm.passkeyLogin(it) } }, Modifier.fillMaxWidth()) { Text("Sign in with a passkey") }
                    }
                    if (vm.settings.forgotPasswordEnabled) {
                        TextButton({ mode = "forgot" }, Modifier.fillMaxWidth()) { Text("Forgot password?") }
                    }
                    if (vm.settings.clientRegistrationEnabled) {
                        TextButton({ mode = "register" }, Modifier.fillMaxWidth()) { Text("Create account") }
                    }
                }
            }
        }
    }
}

@Composable
private fun ColumnScope.Sections(vm: ClientViewModel) {
    // The tab names are also the when keys. Any other value falls through to Account.
    var tab by rememberSaveable { mutableStateOf("Book") }
    // ratingRide uses plain remember, so a ride picked for rating is not kept across activity
    // recreation.
    val ratingRide = remember { mutableStateOf<Booking?>(null) }
    // weight(1f) lets the tab content take the height above the navigation bar. This needs a
    // ColumnScope receiver, which is why Sections is a ColumnScope extension.
    Box(Modifier.fillMaxWidth().weight(1f).padding(horizontal = 16.dp)) {
        when (tab) {
            "Book" -> Book(vm)
            "Rides" -> Rides(vm, ratingRide)
            "Inbox" -> Inbox(vm)
            else -> Account(vm)
        }
    }
    NavigationBar {
        listOf("Book" to Icons.Default.LocalTaxi, "Rides" to Icons.Default.DirectionsCar, "Inbox" to Icons.Default.Inbox,
            "Account" to Icons.Default.Person).forEach { (name, icon) ->
            NavigationBarItem(tab == name, { tab = name }, { Icon(icon, null) }, label = { Text(name) })
        }
    }
    // A ride picked for rating wins over the prompt that a just-completed trip raises.
    (ratingRide.value ?: vm.completedRatingPrompt)?.let { ride ->
        val close = { if (ratingRide.value != null) ratingRide.value = null else vm.dismissCompletedRatingPrompt() }
        // Submitting sends both star counts and the comment, then closes whichever source raised
        // the dialog.
        RatingDialog(ride, close) { stars, tripStars, comment -> vm.submitRating(ride.reference, stars, tripStars, comment); close() }
    }
}

@Composable
private fun Book(vm: ClientViewModel) {
    // query uses plain remember, so it is cleared when the Book tab leaves composition.
    var query by remember { mutableStateOf("") }
    val results = remember { mutableStateOf<List<PlaceSuggestion>>(emptyList()) }
    // Searches and map taps target the pickup until one is set, then the destination.
    val forPickup = vm.pickup == null
    // Each change of query cancels the running effect and starts a new one, so delay(300) acts as
    // a debounce. For example, typing "Lim" and then "Lima" within 300 ms searches only "Lima". A
    // query shorter than 2 characters clears the results and searches nothing.
    LaunchedEffect(query) {
        if (query.length < 2) results.value = emptyList() else {
            delay(300)
            // The search gets the view model, the query and the results state, and is invoked with
            // the effect's coroutine scope.
            SearchPlacesAction(vm, query, results)(this)
        }
    }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()), Arrangement.spacedBy(8.dp)) {
        // The lambda runs only when the camera state is first created, so this is the starting
        // position and not a fixed one.
        val camera = rememberCameraPositionState { position = CameraPosition.fromLatLngZoom(LatLng(34.6786, 33.0413), 12f) }
        // Pickup first, then destination.
        NativeGoogleMap(Modifier.fillMaxWidth().height(260.dp), camera, onMapClick = { vm.mapTap(it, vm.pickup == null) }) {
            // The taxi icon is built once for the map content and reused for every driver marker.
            val taxi = remember { taxiMarkerIcon() }
            // key(it.id) ties each marker's state to a driver id, so when the drivers list
            // reorders each marker follows its own driver.
            vm.drivers.forEach { key(it.id) { Marker(rememberUpdatedMarkerState(it.point), icon = taxi, title = "Taxi") } }
            vm.pickup?.let { Marker(rememberUpdatedMarkerState(it.point), icon = remember { letterMarkerIcon("A", false) }, title = it.label) }
            vm.destination?.let { Marker(rememberUpdatedMarkerState(it.point), icon = remember { letterMarkerIcon("B", true) }, title = it.label) }
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(query, { query = it }, Modifier.weight(1f), singleLine = true,
                label = { Text(if (forPickup) "Search pickup" else "Search destination") })
            if (vm.pickup == null) TextButton({ vm.useCurrentLocation() }) { Text("Use my location") }
            // Start over is offered as soon as either point is set.
            if (vm.pickup != null || vm.destination != null) TextButton({ vm.resetBookingFlow() }) { Text("Start over") }
        }
        val list = results.value
        // The row content is rebuilt only when the results or the pickup/destination target
        // change. Its callback clears query, and the effect above then empties the results.
        val row = remember(list, forPickup) { SearchPlaceItemContent(list, vm, forPickup) { query = "" } }
        // Under the field it searches with, and of bounded height, as a list in a scrolling column must be.
        LazyColumn(Modifier.heightIn(max = 320.dp)) {
            // A null key stands for the list's own default key (LazyColumn falls back to it).
            @Suppress("UNCHECKED_CAST")
            items(list.size, SearchPlaceKeyedItems(SearchPlaceNullKey, list) as (Int) -> Any, SearchPlaceContentTypeItems(SearchPlaceNullKey, list)) { row(this, it) }
        }
        // The quote form appears only when both points are set.
        if (vm.pickup != null && vm.destination != null) Quote(vm)
    }
}

/**
 * The quote for the chosen places, the taxi classes, the vehicle types and vehicles, the services, when,
 * passengers, bags, notes, the payment method and Book.
 */
@Composable
private fun Quote(vm: ClientViewModel) {
    // Chip taps launch recalcDiscoveryFor in this scope, which is tied to Quote's place in
    // composition.
    val scope = rememberCoroutineScope()
    // None chosen: blank, and the booking takes the type's token; a new list drops the choice.
    var vehicle by remember(vm.availableVehicles) { mutableStateOf("") }
    // The default is the first configured service, or "Taxi" when the list is empty. It resets
    // whenever bookingConfig changes.
    var service by remember(vm.bookingConfig) { mutableStateOf(vm.bookingConfig.services.firstOrNull() ?: "Taxi") }
    // Date, time, passengers, bags and notes use plain remember, so they reset when Quote leaves
    // composition, for example after Start over.
    var date by remember { mutableStateOf("") }
    var time by remember { mutableStateOf("") }
    var passengers by remember { mutableStateOf("1") }
    var bags by remember { mutableStateOf("0") }
    var notes by remember { mutableStateOf("") }
    // The default is the first payment method, or "cash" when there are none, and it resets with
    // bookingConfig like service.
    var payment by remember(vm.bookingConfig) { mutableStateOf(vm.bookingConfig.paymentMethods.firstOrNull() ?: "cash") }
    // A map tap leaves no quote: ask for one once nothing else is busy.
    LaunchedEffect(vm.pickup, vm.destination, vm.loading) {
        // Because loading is a key, a request skipped while busy is retried as soon as loading
        // ends. Once either a route or a routeError is set, no further quote is asked for here.
        if (!vm.loading && vm.route == null && vm.routeError == null) vm.recalcDiscoveryFor("now")
    }
    TaxiGlassCard(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(14.dp), Arrangement.spacedBy(8.dp)) {
            val route = vm.route
            // The route wins, then the error, then the waiting text. For example, 12.34 km, 18 min
            // and price "€15" show as "12.3 km · 18 min · €15".
            Text(route?.let { "%.1f km · %d min · %s".format(it.distanceKm, it.durationMinutes, it.price) } ?: vm.routeError ?: "Getting the quote…",
                color = if (route == null && vm.routeError != null) taxiDanger else taxiBlack, fontWeight = FontWeight.Bold)
            Row(Modifier.horizontalScroll(rememberScrollState()), Arrangement.spacedBy(8.dp)) {
                vm.bookingConfig.classOptions.forEach { c ->
                    // The quote is for Economy until a class is chosen.
                    FilterChip(vm.selectedClassValue.ifBlank { "Economy Class" } == c.name,
                        { vm.selectTaxiClass(c.name); scope.launch { vm.recalcDiscoveryFor("now") } }, { Text(c.name) })
                }
            }
            Row(Modifier.horizontalScroll(rememberScrollState()), Arrangement.spacedBy(8.dp)) {
                // A chip is selected by comparing the resolved form of its value with the selected
                // vehicle type, not the raw option value.
                vm.bookingConfig.vehicleOptions.forEach { o ->
                    FilterChip(vm.resolvedVehicleType(o.value) == vm.selectedVehicleTypeValue,
                        { vm.selectVehicleType(o.value); scope.launch { vm.recalcDiscoveryFor("now") } }, { Text("${o.title} · ${o.capacity} seats") })
                }
            }
            // Picking a vehicle only sets the local choice. A new availableVehicles list clears it
            // through the remember key above.
            vm.availableVehicles.forEach { v ->
                FilterChip(vehicle == v.value, { vehicle = v.value }, { Text("${v.name} · ${v.driverName} · ${v.etaMinutes} min away") }, Modifier.fillMaxWidth())
            }
            // The service row is hidden when there is one service or none, and the default service
            // is then used.
            if (vm.bookingConfig.services.size > 1) Row(Modifier.horizontalScroll(rememberScrollState()), Arrangement.spacedBy(8.dp)) {
                vm.bookingConfig.services.forEach { FilterChip(service == it, { service = it }, { Text(it) }) }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Date and time are sent trimmed, exactly as typed.
                OutlinedTextField(date, { date = it }, Modifier.weight(1f), singleLine = true, label = { Text("Date (blank: now)") }, placeholder = { Text("YYYY-MM-DD") })
                OutlinedTextField(time, { time = it }, Modifier.weight(1f), singleLine = true, label = { Text("Time (blank: now)") }, placeholder = { Text("HH:MM") })
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(passengers, { passengers = it }, Modifier.weight(1f), singleLine = true, label = { Text("Passengers") },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number))
                OutlinedTextField(bags, { bags = it }, Modifier.weight(1f), singleLine = true, label = { Text("Bags") },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number))
            }
            OutlinedTextField(notes, { notes = it }, Modifier.fillMaxWidth(), label = { Text("Notes") })
            Row(Modifier.horizontalScroll(rememberScrollState()), Arrangement.spacedBy(8.dp)) {
                // Only the first letter is capitalised for display, so "cash" shows as "Cash"; the
                // raw value is stored and sent.
                vm.bookingConfig.paymentMethods.forEach { FilterChip(payment == it, { payment = it }, { Text(it.replaceFirstChar { c -> c.uppercase() }) }) }
            }
            Button({
                // Card payments go to the default card.
                val card = if (payment == "card") vm.hub.cards.firstOrNull { it.isDefault }?.id else null
                // Passengers or bags that fail to parse are sent as 0. The card id is null when
                // payment is not "card" or when no card is marked default.
                vm.createBooking(vehicle, date.trim(), time.trim(), passengers.trim().toIntOrNull() ?: 0, bags.trim().toIntOrNull() ?: 0, notes.trim(), payment, card, service)
            }, Modifier.fillMaxWidth()) { Text("Book") }
        }
    }
}

@Composable
private fun Rides(vm: ClientViewModel, ratingRide: MutableState<Booking?>) {
    // The Upcoming/Past choice survives recreation. The ride opened for details uses plain
    // remember and does not.
    val section = rememberSaveable { mutableStateOf("Upcoming") }
    val selectedRide = remember { mutableStateOf<Booking?>(null) }
    // While a ride is picked, its details replace the list. The current copy from vm.bookings with
    // the same reference is shown, so new chat and status updates appear; the picked snapshot is
    // used only if that ride is no longer listed.
    selectedRide.value?.let { picked ->
        RideDetails(vm, vm.bookings.firstOrNull { it.reference == picked.reference } ?: picked) { selectedRide.value = null }
        return
    }
    // Past lists bookings whose final flag is true, and Upcoming lists the rest.
    val list = vm.bookings.filter { it.final == (section.value == "Past") }
    // The row content is rebuilt when the filtered list changes, and it gets the states it needs
    // to open details, switch section or start a rating.
    val row = remember(list, vm) { RidesItemContent(list, vm, selectedRide, section, ratingRide) }
    Column(Modifier.fillMaxSize()) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            listOf("Upcoming", "Past").forEach { FilterChip(section.value == it, { section.value = it }, { Text(it) }) }
        }
        if (list.isEmpty()) Text("No rides here yet.", Modifier.padding(vertical = 12.dp))
        LazyColumn {
            // Rows are keyed by booking reference, so their state follows the ride when the list
            // reorders.
            items(list.size, RideItemKey({ it.reference }, list), RideItemContentType(RideItemsNullContentType, list)) { row(this, it) }
        }
    }
}

@Composable
private fun RideDetails(vm: ClientViewModel, b: Booking, onBack: () -> Unit) {
    // The chat draft uses plain remember and is lost when the details close.
    var chat by remember { mutableStateOf("") }
    var reporting by remember { mutableStateOf(false) }
    Column(Modifier.fillMaxSize()) {
        StepBackRow("Ride details", b.reference, onBack)
        LazyColumn(Modifier.weight(1f)) {
            item { RideCard(b) }
            // The cancel tile appears only while the booking allows the client to cancel.
            if (b.canClientCancel) item {
                TaxiActionTile(Icons.Default.Close, "Cancel ride", "Cancel booking ${b.reference}", { vm.cancelTrip(b.reference) })
            }
            // Report driver is offered only once the booking has a driver name.
            if (b.driverName.isNotBlank()) item {
                TaxiActionTile(Icons.Default.Report, "Report driver", "Privately to Customer Support", { reporting = true })
            }
            item { TaxiSectionLabel("Chat") }
            // Chat lines are keyed by message id.
            items(b.chat, { it.id }) { Text("${it.senderName}: ${it.message}", Modifier.padding(vertical = 3.dp)) }
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(chat, { chat = it }, Modifier.weight(1f), label = { Text("Message") })
            // Send is disabled for a blank draft. The draft is cleared as soon as sendChat
            // returns.
            TextButton({ vm.sendChat(b.reference, chat.trim()); chat = "" }, enabled = chat.isNotBlank()) { Text("Send") }
        }
    }
    // The dialog closes right after its report is handed to reportDriver.
    if (reporting) ReportDriverDialog(b, { reporting = false }) { mode, description, picture ->
        vm.reportDriver(b.reference, mode, description, picture); reporting = false
    }
}

/** A report about the ride's driver, or a call-back request, with an optional picture. */
@Composable
private fun ReportDriverDialog(ride: Booking, onDismiss: () -> Unit, onSubmit: (String, String, Uri?) -> Unit) {
    // mode holds the token ("report" or "callback") that onSubmit receives; the chips show only
    // the readable labels.
    var mode by remember { mutableStateOf("report") }
    var description by remember { mutableStateOf("") }
    var picture by remember { mutableStateOf<Uri?>(null) }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton({ onSubmit(mode, description.trim(), picture) }) { Text("Submit") } },
        dismissButton = { TextButton(onDismiss) { Text("Not now") } },
        title = { Text("Report driver ${ride.driverName}") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    listOf("report" to "Report", "callback" to "Call me back").forEach { (value, label) ->
                        FilterChip(mode == value, { mode = value }, { Text(label) })
                    }
                }
                OutlinedTextField(description, { description = it }, Modifier.fillMaxWidth(), label = { Text("Description") })
                PickImageButton("Add a picture") { picture = it }
                // The last path segment of the picked Uri is shown as a sign that a picture was
                // attached.
                picture?.let { Text(it.lastPathSegment.orEmpty()) }
            }
        },
    )
}

@Composable
private fun Inbox(vm: ClientViewModel) {
    val selected = remember { mutableStateOf<Notice?>(null) }
    // While a notice is selected, its body replaces the list, with a back row that clears the
    // selection.
    selected.value?.let { n ->
        Column {
            StepBackRow(n.title, n.createdAt) { selected.value = null }
            TaxiGlassCard(Modifier.fillMaxWidth()) { Text(n.body, Modifier.padding(16.dp)) }
        }
        return
    }
    val list = vm.notices
    Column(Modifier.fillMaxSize(), Arrangement.spacedBy(8.dp)) {
        // The subtitle counts unread notices, so 3 unread out of 5 shows "3 unread".
        TaxiActionTile(Icons.Default.DoneAll, "Mark all read", "${list.count { !it.read }} unread", { vm.markAllNotices() })
        LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // Rows are keyed by notice id, and tapping one can set selected to open its detail.
            items(list.size, InboxItemKey({ it.id }, list), InboxItemContentType(InboxItemsNullContentType, list)) { InboxItemContent(list, it, vm, selected) }
        }
    }
}

@Composable
private fun RatingDialog(ride: Booking, onDismiss: () -> Unit, onSubmit: (Int, Int, String) -> Unit) {
    // Keying on the reference resets the draft when a different ride is rated. A ride that already
    // has a client rating starts from it, and one without starts at 5 stars and an empty comment.
    var stars by remember(ride.reference) { mutableIntStateOf(ride.clientRating?.stars ?: 5) }
    var tripStars by remember(ride.reference) { mutableIntStateOf(ride.clientRating?.tripStars ?: 5) }
    var comment by remember(ride.reference) { mutableStateOf(ride.clientRating?.comment.orEmpty()) }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton({ onSubmit(stars, tripStars, comment.trim()) }) { Text("Submit") } },
        dismissButton = { TextButton(onDismiss) { Text("Not now") } },
        title = { Text("Rate ride ${ride.reference}") },
        text = {
            Column {
                Stars("Driver", stars) { stars = it }
                Stars("Trip", tripStars) { tripStars = it }
                OutlinedTextField(comment, { comment = it }, Modifier.fillMaxWidth(), label = { Text("Comment") })
            }
        },
    )
}

@Composable
private fun Stars(label: String, value: Int, onPick: (Int) -> Unit) {
    Text(label, fontWeight = FontWeight.Bold)
    Row {
        (1..5).forEach { n ->
            IconButton({ onPick(n) }) { Icon(if (n <= value) Icons.Default.Star else Icons.Default.StarBorder, "$label $n", tint = taxiOrange) }
        }
    }
}
