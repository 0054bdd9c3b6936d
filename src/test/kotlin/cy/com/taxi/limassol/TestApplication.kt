package cy.com.taxi.limassol

import android.app.Application
import android.os.Looper
import androidx.lifecycle.ViewModelProvider.AndroidViewModelFactory
import java.lang.reflect.Method
import org.robolectric.Shadows.shadowOf
import org.robolectric.TestLifecycleApplication

/**
 * The app under test (robolectric.properties). Compose's AndroidUiDispatcher.Main, which runs the
 * recomposers and the global snapshot notifications, is one per JVM: if a test ends while its callback
 * waits on the main looper, Robolectric drops that callback and the dispatcher never runs again, so
 * no later screen would update. Each test's end runs what is due on the main looper first. And
 * lifecycle's AndroidViewModelFactory keeps the first Application it is given for the whole JVM, so a
 * later test's view models would read an earlier test's preferences: each test's end drops it.
 */
class TestApplication : Application(), TestLifecycleApplication {
    override fun beforeTest(method: Method) {}
    override fun prepareTest(test: Any) {}
    override fun afterTest(method: Method) {
        shadowOf(Looper.getMainLooper()).idle()
        AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
    }
}
