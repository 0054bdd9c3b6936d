/*
 * Stand-in for the unavailable taxi backend (see StubBackend.kt): the little data it ships
 * (places in Cyprus, taxi classes with fares, vehicle types, one client and one driver account)
 * and the in-memory records that the requests create and change.
 */
package cy.com.taxi.limassol.stubs

import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.nio.ByteBuffer
import java.util.zip.CRC32
import java.util.zip.DeflaterOutputStream

data class Pt(val lat: Double, val lng: Double)

class StubPlace(val label: String, val secondary: String, val at: Pt) {
    val id = "cy-" + label.lowercase().replace(Regex("[^a-z0-9]+"), "-").trim('-')
    val address get() = "$label, $secondary"
}

class TaxiClass(val id: String, val name: String, val description: String, val badge: String,
                val minimumFare: Double, val baseFare: Double, val perKm: Double) {
    fun fare(km: Double) = money(maxOf(minimumFare, baseFare + perKm * km))
}

class VehicleType(val id: String, val name: String, val capacity: Int, val subtitle: String)

val PLACES = listOf(
    StubPlace("Limassol Marina", "Limassol, Cyprus", Pt(34.6700, 33.0419)),
    StubPlace("Limassol Old Port", "Limassol, Cyprus", Pt(34.6728, 33.0440)),
    StubPlace("Limassol Castle", "Limassol, Cyprus", Pt(34.6725, 33.0418)),
    StubPlace("Molos Promenade", "Limassol, Cyprus", Pt(34.6765, 33.0480)),
    StubPlace("My Mall Limassol", "Zakaki, Limassol, Cyprus", Pt(34.6567, 32.9917)),
    StubPlace("Limassol General Hospital", "Pano Polemidia, Limassol, Cyprus", Pt(34.7057, 33.0157)),
    StubPlace("Cyprus University of Technology", "Limassol, Cyprus", Pt(34.6756, 33.0445)),
    StubPlace("Parklane Resort", "Agios Tychonas, Limassol, Cyprus", Pt(34.7060, 33.1250)),
    StubPlace("Lady's Mile Beach", "Akrotiri, Limassol, Cyprus", Pt(34.6196, 33.0050)),
    StubPlace("Kourion Archaeological Site", "Episkopi, Limassol, Cyprus", Pt(34.6640, 32.8880)),
    StubPlace("Larnaca International Airport", "Larnaca, Cyprus", Pt(34.8751, 33.6249)),
    StubPlace("Finikoudes Beach", "Larnaca, Cyprus", Pt(34.9130, 33.6370)),
    StubPlace("Larnaca Marina", "Larnaca, Cyprus", Pt(34.9180, 33.6390)),
    StubPlace("Paphos International Airport", "Paphos, Cyprus", Pt(34.7180, 32.4857)),
    StubPlace("Paphos Harbour", "Kato Paphos, Cyprus", Pt(34.7540, 32.4060)),
    StubPlace("Kato Paphos Archaeological Park", "Kato Paphos, Cyprus", Pt(34.7586, 32.4066)),
    StubPlace("Ledra Street", "Nicosia, Cyprus", Pt(35.1725, 33.3617)),
    StubPlace("Nicosia General Hospital", "Strovolos, Nicosia, Cyprus", Pt(35.1106, 33.3464)),
    StubPlace("Ayia Napa Marina", "Ayia Napa, Cyprus", Pt(34.9802, 33.9956)),
    StubPlace("Fig Tree Bay", "Protaras, Cyprus", Pt(35.0125, 34.0580)),
    StubPlace("Troodos Square", "Troodos, Cyprus", Pt(34.9221, 32.8818)),
)

val CLASSES = listOf(
    TaxiClass("economy", "Economy Class", "Affordable everyday rides", "Best price", 10.0, 4.0, 1.10),
    TaxiClass("comfort", "Comfort Class", "Newer cars with extra legroom", "Popular", 14.0, 5.0, 1.45),
    TaxiClass("business", "Business Class", "Premium cars and top-rated drivers", "Premium", 25.0, 8.0, 2.10),
)

val VEHICLE_TYPES = listOf(
    VehicleType("sedan4", "4 Seater Sedan", 4, "Up to 4 passengers and 3 bags"),
    VehicleType("minivan7", "7 Seater Minivan", 7, "Up to 7 passengers and 6 bags"),
)

/** Finds a class by id or name ("economy", "Economy Class", "Economy"); blank means the first. */
fun taxiClass(tier: String): TaxiClass? = if (tier.isBlank()) CLASSES[0] else CLASSES.firstOrNull {
    it.id.equals(tier, true) || it.name.equals(tier, true) || it.name.startsWith(tier.trim() + " ", true)
}

/** The app's own rule: "minivan7", or text naming a minivan or 7 seats, is the minivan; else the sedan. */
fun vehicleType(text: String): VehicleType =
    if (text.contains("minivan", true) || text.contains("7 Seater", true)) VEHICLE_TYPES[1] else VEHICLE_TYPES[0]

class Notice(val id: String, val title: String, val body: String, val reference: String, val source: String) {
    val createdAt = nowMs()
    var read = false
}

class Msg(val id: String, val sender: String, val name: String, val text: String, val attachment: String = "") {
    val createdAt = nowMs()
    var seen = false
}

class Passkey(val id: String, val label: String) {
    val createdAt = nowMs()
    var lastUsedAt = 0L
}

class Rating(val reference: String, val stars: Int, val tripStars: Int, val comment: String, val reviewer: String) {
    val createdAt = nowMs()
}

/** What a client and a driver account have in common. */
open class Account(val id: String, var name: String, var email: String, var phone: String, var password: String) {
    val createdAt = nowMs()
    var verified = true
    var notificationsEnabled = true
    var profileImage = ""
    var location: Pt? = null
    var locationAt = 0L
    val notices = mutableListOf<Notice>()
    val support = mutableListOf<Msg>()
    val passkeys = mutableListOf<Passkey>()
    val deviceTokens = linkedSetOf<String>()
    val ratings = mutableListOf<Rating>()
    fun ratingAverage() = if (ratings.isEmpty()) 0.0 else money(ratings.map { it.stars }.average())
}

class Address(val id: String, var label: String, var address: String, var placeId: String, var at: Pt, var isDefault: Boolean)
class Card(val id: String, var nickname: String, var brand: String, var last4: String, var expMonth: Int, var expYear: Int, var isDefault: Boolean)
class WalletTx(val id: String, val amount: Double, val type: String, val description: String, val reference: String, val balanceAfter: Double) {
    val createdAt = nowMs()
}
class Topup(val id: String, val amount: Double, val method: String) {
    val createdAt = nowMs()
    val status = "pending"
}

class Client(id: String, name: String, email: String, phone: String, password: String) : Account(id, name, email, phone, password) {
    var identityStatus = "not_started"
    var identityName = ""
    var verificationCode = ""
    val inviteCode = "RIDE$id"
    var inviteUses = 0
    val addresses = mutableListOf<Address>()
    val cards = mutableListOf<Card>()
    var walletBalance = 0.0
    val walletTx = mutableListOf<WalletTx>()
    val topups = mutableListOf<Topup>()
}

class Vehicle(val id: String, val make: String, val model: String, val year: String, val color: String,
              val plate: String, val type: VehicleType, val classes: List<TaxiClass>) {
    val name get() = "$make $model".trim()
}

class Expense(val id: String, val amount: Double, val reason: String, val description: String) {
    val createdAt = nowMs()
}
class Withdrawal(val id: String, val amount: Double, val note: String) {
    val createdAt = nowMs()
    val status = "pending"
}

class Driver(id: String, name: String, email: String, phone: String, password: String) : Account(id, name, email, phone, password) {
    var approved = true
    var online = false
    var bearing = 0.0
    var speed = 0.0
    val vehicles = mutableListOf<Vehicle>()
    var activeVehicleId = ""
    var activeClassId = ""
    var balance = 0.0
    val commissionPercent = 15.0
    var offers = 0
    var accepted = 0
    val expenses = mutableListOf<Expense>()
    val withdrawals = mutableListOf<Withdrawal>()
    val vehicle get() = vehicles.firstOrNull { it.id == activeVehicleId } ?: vehicles.firstOrNull()
}

/** A computed route quote; the token lets booking-create reuse it. */
class Quote(val token: String, val from: Pt, val to: Pt, val km: Double, val minutes: Int, val cls: TaxiClass, val type: VehicleType) {
    val fare = cls.fare(km)
    val polyline = encodePolyline(listOf(from, to))
}

class Booking(val reference: String, val client: Client, val quote: Quote, val pickup: String, val destination: String) {
    val createdAt = nowMs()
    var pickupDate = ""
    var pickupTime = ""
    var passengers = 1
    var bags = 0
    var notes = ""
    var phone = ""
    var payment = "cash"
    var paymentCardId = ""
    var serviceType = "Taxi"
    var preferredVehicleId = ""
    var status = "pending"
    var progress = ""
    var driver: Driver? = null
    var vehicle: Vehicle? = null
    var acceptedAt = 0L
    var startedAt = 0L
    var finishedAt = 0L
    var reason = ""
    var cancelFeeCharged = 0.0
    val declinedBy = mutableSetOf<String>()
    val chat = mutableListOf<Msg>()
    var clientRating: Rating? = null
    var driverRating: Rating? = null
    val final get() = status in FINAL_STATUSES
    val onBoard get() = progress in ON_BOARD
}

/** Where the settings say the app logo is; the stand-in serves LOGO_PNG there. */
const val LOGO_PATH = "assets/app/taxi-logo.png"

/** The app logo: a 16x16 taxi-yellow PNG, built here (8-bit RGB, one unfiltered row after another). */
val LOGO_PNG: ByteArray = ByteArrayOutputStream().also { out ->
    val data = DataOutputStream(out)
    fun chunk(type: String, body: ByteArray) {
        val typed = type.toByteArray() + body
        data.writeInt(body.size); data.write(typed); data.writeInt(CRC32().apply { update(typed) }.value.toInt())
    }
    data.write(byteArrayOf(-119, 80, 78, 71, 13, 10, 26, 10))
    chunk("IHDR", ByteBuffer.allocate(13).putInt(16).putInt(16).put(8).put(2).array())
    val row = byteArrayOf(0) + ByteArray(16 * 3) { byteArrayOf(0xF5.toByte(), 0xC8.toByte(), 0x4C)[it % 3] }
    chunk("IDAT", ByteArrayOutputStream().also { z -> DeflaterOutputStream(z).use { d -> repeat(16) { d.write(row) } } }.toByteArray())
    chunk("IEND", ByteArray(0))
}.toByteArray()

val FINAL_STATUSES = setOf("completed", "cancelled", "no_show")
val ON_BOARD = setOf("passenger_on_board", "on_board", "heading_destination")
val PROGRESS_STEPS = mapOf(
    "heading_pickup" to "Your driver is heading to the pickup point.",
    "on_the_way" to "Your driver is on the way.",
    "arrived" to "Your driver has arrived at the pickup point.",
    "waiting" to "Your driver is waiting at the pickup point.",
    "passenger_on_board" to "You are on board. Enjoy the ride.",
    "on_board" to "You are on board. Enjoy the ride.",
    "heading_destination" to "Heading to your destination.",
)

/** The seeded accounts: one verified client and one online driver in Limassol with one vehicle. */
fun seedClient() = Client("101", "Eleni Christou", "client@taxi.test", "+35799111222", "Client123!").apply {
    walletBalance = 25.0
    walletTx += WalletTx("tx-101", 25.0, "credit", "Welcome credit", "", 25.0)
}

fun seedDriver() = Driver("201", "Nikos Papadopoulos", "driver@taxi.test", "+35799333444", "Driver123!").apply {
    vehicles += Vehicle("301", "Toyota", "Corolla", "2021", "Silver", "KXA 123", VEHICLE_TYPES[0], CLASSES.take(2))
    activeVehicleId = "301"
    activeClassId = "economy"
    online = true
    location = Pt(34.6765, 33.0480)
    locationAt = nowMs()
    balance = 120.0
}
