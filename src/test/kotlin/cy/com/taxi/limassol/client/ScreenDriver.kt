package cy.com.taxi.limassol.client

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.AccessibilityAction
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.SemanticsPropertyKey
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.core.view.children
import java.time.Duration
import org.robolectric.Shadows.shadowOf

/**
 * Opens MainActivity (openClient) and uses its screen as a person would, through the Compose
 * semantics tree of every window (dialogs too). It runs the paused main looper by hand: the loading
 * overlay's endless spinner would keep a Compose test rule from ever going idle.
 */
internal class ScreenDriver {
    val activity: MainActivity
    val vm: ClientViewModel

    init {
        openClient().let { activity = it.first; vm = it.second }
    }

    /** Signs in through the form as [email] (the stand-in's client by default). */
    fun signIn(email: String = "client@taxi.test", password: String = "Client123!") = apply {
        type("Email", email)
        type("Password", password)
        click("Sign in")
        settle { vm.user != null }
    }

    /** Types [query] into the search [field] and taps [place] among the results. */
    fun choose(field: String, query: String, place: String) = apply {
        type(field, query)
        settle()
        click(place)
        settle()
    }

    /** Opens [part] of the Account section. */
    fun openAccount(part: String) = apply {
        click("Account")
        settle()
        click(part)
        settle()
    }

    /** Taps [label], which opens the system's image picker, and answers it with [uri] as a person picking a picture would. */
    fun pick(label: String, uri: Uri) {
        click(label)
        settle()
        val started = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(uri))
        settle()
    }

    /** Runs the main looper, letting background IO answer, until [done] has held for 2 s of looper time (at most 30 s). */
    fun settle(done: () -> Boolean = { !vm.loading }) {
        val end = System.nanoTime() + 30_000_000_000
        var calm = 0
        while (calm < 20 && System.nanoTime() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            // Compose lays out when it draws, and nothing draws here: lay out as the Compose test rule does.
            roots().forEach { it.measureAndLayoutForTest() }
            Thread.sleep(25)
            calm = if (done()) calm + 1 else 0
        }
    }

    private fun roots(): List<ViewRootForTest> = WindowManagerGlobal.getInstance().let { wm ->
        wm.viewRootNames.map { wm.getRootView(it) }.flatMap(::views).filterIsInstance<ViewRootForTest>()
    }

    fun nodes(): List<SemanticsNode> = roots().flatMap { tree(it.semanticsOwner.rootSemanticsNode) }

    fun texts(node: SemanticsNode): List<String> = node.config.let { c ->
        c.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            listOfNotNull(c.getOrNull(SemanticsProperties.EditableText)?.text, c.getOrNull(SemanticsProperties.ContentDescription)?.joinToString(" "))
    }.filter { it.isNotBlank() }

    fun texts(): List<String> = nodes().flatMap(::texts)

    /** One line per node that shows something: what it says, fields and buttons marked. */
    fun print(title: String) {
        println("===== $title =====")
        nodes().forEach { n ->
            val shown = texts(n).ifEmpty { return@forEach }.joinToString(" | ")
            val kind = if (SemanticsActions.SetText in n.config) "[field] " else if (SemanticsActions.OnClick in n.config) "[tap] " else ""
            println("  $kind$shown")
        }
    }

    fun type(label: String, text: String) = action(label, SemanticsActions.SetText)(AnnotatedString(text))

    fun click(label: String) = action(label, SemanticsActions.OnClick)()

    private fun <T : Function<Boolean>> action(label: String, key: SemanticsPropertyKey<AccessibilityAction<T>>): T =
        nodes().first { key in it.config && label in texts(it) }.config[key].action!!

    private fun views(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.children?.flatMap(::views) ?: emptySequence())
    private fun tree(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap(::tree)
}
