package cy.com.taxi.limassol.client

import android.os.Looper
import androidx.lifecycle.ViewModelProvider
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** MainActivity as Android starts it, and the ClientViewModel it holds. */
fun openClient(): Pair<MainActivity, ClientViewModel> {
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    return activity to ViewModelProvider(activity)[ClientViewModel::class.java]
}

/** Runs the main looper (where the view model's coroutines resume) until [done] holds. */
fun waitUntil(seconds: Long = 15, done: () -> Boolean) {
    val end = System.currentTimeMillis() + seconds * 1000
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        if (System.currentTimeMillis() > end) fail("condition not met in ${seconds}s")
        Thread.sleep(20)
    }
}
