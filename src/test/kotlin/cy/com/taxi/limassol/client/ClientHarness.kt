package cy.com.taxi.limassol.client

import android.content.ComponentName
import android.content.Context
import android.net.Uri
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import kotlinx.coroutines.Job
import org.junit.Assert.fail
import org.junit.rules.TestRule
import org.junit.runners.model.Statement
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** MainActivity as Android starts it, and the ClientViewModel it holds. */
fun openClient(): Pair<MainActivity, ClientViewModel> {
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    return activity to ViewModelProvider(activity)[ClientViewModel::class.java]
}

/** openClient()'s view model once its start-up (config, then a sync with a session) is over. */
fun startedClient(): ClientViewModel = openClient().second.also { vm -> waitUntil { !vm.loading } }

/** startedClient() signed in through the view model as the stand-in's client. */
fun signedInClient(): ClientViewModel {
    val vm = startedClient()
    vm.login("client@taxi.test", "Client123!")
    waitUntil { vm.user != null && !vm.loading }
    return vm
}

/** A file in the app's cache, a w×h PNG or else [bytes] zero bytes, as a file Uri. */
fun file(name: String, bytes: Int = 0, w: Int = 0, h: Int = 0): Uri =
    File(ApplicationProvider.getApplicationContext<Context>().cacheDir, name).also {
        if (w > 0) ImageIO.write(BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "png", it) else it.writeBytes(ByteArray(bytes))
    }.let(Uri::fromFile)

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

/** Runs the main looper until this view model action is over. */
fun Job.settle() = waitUntil { isCompleted }

/**
 * Registers the plain ComponentActivity that createComposeRule() starts (a Gradle build merges it in
 * from ui-test-manifest); use it as `@get:Rule(order = 0)` before the Compose rule.
 */
fun composeHost() = TestRule { base, _ ->
    object : Statement() {
        override fun evaluate() {
            val context = ApplicationProvider.getApplicationContext<Context>()
            shadowOf(context.packageManager).addActivityIfNotPresent(ComponentName(context, ComponentActivity::class.java))
            base.evaluate()
        }
    }
}
