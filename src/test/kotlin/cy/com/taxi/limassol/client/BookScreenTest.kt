/*
 * Exercises the booking screen against a stub backend and shadowed location services. The tests
 * take the pickup from the device's fix and then start over, place a scheduled booking that sets
 * every option, and report a driver from a ride's details. The Config adds the location shadow and
 * instruments the Play Services location package so that the shadow applies to its classes.
 */
package cy.com.taxi.limassol.client

import android.location.Location
import cy.com.taxi.limassol.startBackend
import cy.com.taxi.limassol.stubs.Booking
import cy.com.taxi.limassol.stubs.CLASSES
import cy.com.taxi.limassol.stubs.Card
import cy.com.taxi.limassol.stubs.DeviceLocation
import cy.com.taxi.limassol.stubs.Pt
import cy.com.taxi.limassol.stubs.Quote
import cy.com.taxi.limassol.stubs.ShadowLocationServices
import cy.com.taxi.limassol.stubs.VEHICLE_TYPES
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Through the screen: my location and start over, the booking's options, a driver report. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowLocationServices::class], instrumentedPackages = ["com.google.android.gms.location"])
class BookScreenTest {
    private val backend = startBackend()
    private val client get() = backend.clients.accounts.first()

    @After fun stop() = backend.stop()

    @Test
    fun pickupFromTheDevicesFixThenStartOver() {
        val screen = ScreenDriver().apply { settle() }.signIn()
        // With no fix, tapping Use my location is expected to produce the full could-not-detect
        // error text.
        DeviceLocation.fix = null
        screen.click("Use my location")
        screen.settle()
        assertEquals("Taxi.com.cy could not detect your current location. Turn on Location and try again, or choose the pickup point on the map.", screen.vm.error)
        // With a fix, the pickup takes the label expected for that point, and the backend records
        // the same coordinates as the client's location.
        DeviceLocation.fix = Location("gps").apply { latitude = 34.6765; longitude = 33.048; accuracy = 8f }
        screen.click("Use my location")
        screen.settle()
        assertEquals("Molos Promenade, Limassol, Cyprus", screen.vm.pickup?.label)
        assertEquals(Pt(34.6765, 33.048), client.location)
        screen.choose("Search destination", "Larnaca", "Larnaca International Airport")
        screen.settle { screen.vm.route != null }
        // Once a route exists, the location button is no longer shown; Start over must bring it
        // back.
        assertTrue("Use my location" !in screen.texts())
        screen.click("Start over")
        screen.settle()
        // The elvis chain is null only when pickup, destination and route are all null, so one
        // assert checks all three.
        assertNull(screen.vm.pickup ?: screen.vm.destination ?: screen.vm.route)
        assertTrue(screen.texts().containsAll(listOf("Search pickup", "Use my location")))
    }

    @Test
    fun aBookingForLaterWithTypeVehiclePassengersBagsNotesAndCard() {
        // The card is added on the backend before sign-in, and its id card-7 is expected later as
        // the booking's paymentCardId.
        client.cards += Card("card-7", "Daily", "Visa", "4242", 12, 2099, true)
        val screen = ScreenDriver().apply { settle() }.signIn()
        screen.choose("Search pickup", "Marina", "Limassol Marina")
        screen.choose("Search destination", "Larnaca", "Larnaca International Airport")
        screen.click("Comfort Class")
        screen.settle()
        screen.click("4 Seater Sedan · 4 seats")
        // Waits until vehicles are listed, because the next tap picks a driver's vehicle from that
        // list.
        screen.settle { screen.vm.availableVehicles.isNotEmpty() }
        screen.click("Comfort Class · Nikos Papadopoulos · 2 min away")
        screen.type("Date (blank: now)", "2030-05-01")
        screen.type("Time (blank: now)", "09:30")
        screen.type("Passengers", "3")
        screen.type("Bags", "2")
        screen.type("Notes", "Two suitcases")
        screen.click("Card")
        screen.settle()
        screen.click("Book")
        screen.settle()
        val b = backend.bookings.single()
        assertEquals("Booking ${b.reference} received. It is in Rides.", screen.vm.message)
        // Checks the booking's fields in this exact order; "301" is the preferred vehicle id the
        // stub gives for the chosen vehicle, and the numbers compare as Ints inside the list.
        assertEquals(listOf("comfort", "sedan4", "301", "2030-05-01", "09:30", 3, 2, "Two suitcases", "card", "card-7"),
            listOf(b.quote.cls.id, b.quote.type.id, b.preferredVehicleId, b.pickupDate, b.pickupTime, b.passengers, b.bags, b.notes, b.payment, b.paymentCardId))
    }

    @Test
    @Config(qualifiers = "w411dp-h891dp") // the ride's details fit, the report tile too
    fun aDriverReportWithAPictureAndACallBackRequest() {
        // Seeded as accepted, with the first stub driver and that driver's vehicle, before sign-in
        // so that Rides lists it.
        backend.bookings += Booking("LTC-9001", client, Quote("q", Pt(34.68, 33.04), Pt(34.70, 33.00), 5.0, 6, CLASSES[0], VEHICLE_TYPES[0]),
            "Molos", "Marina").apply { driver = backend.drivers.accounts.first(); vehicle = driver!!.vehicle; status = "accepted" }
        val screen = ScreenDriver().apply { settle() }.signIn()
        screen.click("Rides")
        screen.settle { "LTC-9001" in screen.texts() }
        screen.click("LTC-9001")
        screen.settle()
        screen.click("Report driver")
        screen.settle()
        screen.type("Description", "Rude driver")
        // A 3-byte file is enough; its name must show on the form before submitting.
        screen.pick("Add a picture", file("proof.jpg", bytes = 3))
        assertTrue("proof.jpg" in screen.texts())
        screen.click("Submit")
        screen.settle()
        assertTrue("Driver report sent privately to Customer Support." in screen.texts())
        screen.click("Report driver")
        screen.settle()
        // The second report asks for a call back with no description, so the expected backend line
        // ends right after the colon.
        screen.click("Call me back")
        screen.click("Submit")
        screen.settle()
        assertTrue("Immediate callback request sent to Ridewell.example." in screen.texts())
        // Both reports are expected in the order they were submitted, each naming the booking, the
        // client and the driver.
        assertEquals(listOf("LTC-9001 report by client 101 about driver 201: Rude driver proof.jpg",
            "LTC-9001 callback by client 101 about driver 201:"), backend.reports)
    }
}
