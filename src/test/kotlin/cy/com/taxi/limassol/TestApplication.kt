package cy.com.taxi.limassol

import android.app.Application
import android.os.Handler
import android.os.Looper
import android.view.Choreographer
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.lifecycle.ViewModelProvider.AndroidViewModelFactory
import java.lang.reflect.Method
import kotlin.coroutines.ContinuationInterceptor
import org.robolectric.Shadows.shadowOf
import org.robolectric.TestLifecycleApplication

/**
 * The app under test (robolectric.properties). Compose's AndroidUiDispatcher.Main, which runs the
 * recomposers and the global snapshot notifications, is one per JVM: if a test ends while its callback
 * waits on the main looper, Robolectric drops that callback and the dispatcher never runs again, so
 * no later screen would update. Each test's end runs what is due on the main looper first. And
 * lifecycle's AndroidViewModelFactory keeps the first Application it is given for the whole JVM, so a
 * later test's view models would read an earlier test's preferences: each test's end drops it.
 * A background thread (IO ending as the backend stops) may still dispatch to it after that run, and
 * that callback is dropped too: each test's start posts the dispatcher's callback again, for a waiting
 * dispatch and for a waiting frame.
 */
class TestApplication : Application(), TestLifecycleApplication {
    override fun beforeTest(method: Method) {
        val ui = AndroidUiDispatcher.Main[ContinuationInterceptor]!!
        val callback = ui.javaClass.getDeclaredField("dispatchCallback").apply { isAccessible = true }.get(ui)
        Handler(Looper.getMainLooper()).post(callback as Runnable)
        Choreographer.getInstance().postFrameCallback(callback as Choreographer.FrameCallback)
    }
    override fun prepareTest(test: Any) {}
    override fun afterTest(method: Method) {
        shadowOf(Looper.getMainLooper()).idle()
        AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
    }
}
