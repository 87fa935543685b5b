/*
 * Stand-in for the car's head unit (the Android Auto host), over androidx.car.app:app-testing: it
 * creates SolreRioCarService's session with a test car context, as a host does when the phone
 * connects, and reads and presses the templates of its screens. The start hands it its "car …"
 * commands (see [command]); the car tests use it too.
 *   car                 connects the car if needed and prints the current template
 *   car click TEXT|#N   presses the row or action whose label contains TEXT (or number N)
 *   car refresh         pulls the list to refresh it
 *   car back            the car's back button
 */
package pl.solrerio.app

import android.content.Context
import android.content.Intent
import android.os.Looper
import android.text.Spanned
import androidx.car.app.HandshakeInfo
import androidx.car.app.OnDoneCallback
import androidx.car.app.SessionInfo
import androidx.car.app.model.Action
import androidx.car.app.model.CarText
import androidx.car.app.model.Distance
import androidx.car.app.model.DistanceSpan
import androidx.car.app.model.ItemList
import androidx.car.app.model.ListTemplate
import androidx.car.app.model.PaneTemplate
import androidx.car.app.model.PlaceListMapTemplate
import androidx.car.app.model.Row
import androidx.car.app.model.Template
import androidx.car.app.testing.SessionController
import androidx.car.app.testing.TestAppManager
import androidx.car.app.testing.TestCarContext
import androidx.car.app.testing.TestScreenManager
import androidx.car.app.versioning.CarAppApiLevels
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ApplicationProvider
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

object CarHead {
    var car: TestCarContext? = null
    private var toastsSeen = 0
    private var intentsSeen = 0

    /** Connects as a host does: the service makes the session, which shows its first screen. */
    fun connect(): TestCarContext {
        val ctx = ApplicationProvider.getApplicationContext<Context>()
        val session = Robolectric.setupService(SolreRioCarService::class.java).onCreateSession(SessionInfo.DEFAULT_SESSION_INFO)
        val c = TestCarContext.createCarContext(ctx)
        c.updateHandshakeInfo(HandshakeInfo("pl.solrerio.stub.car", CarAppApiLevels.getLatest()))
        // The host's lifecycle of the session, which its screens follow: created before the first
        // screen, then started and resumed (SessionController moves only the session's own one).
        val host = c.lifecycleOwner.registry
        host.currentState = Lifecycle.State.CREATED
        SessionController(session, c, Intent()).moveToState(Lifecycle.State.CREATED)
        host.currentState = Lifecycle.State.RESUMED
        car = c; toastsSeen = 0; intentsSeen = 0
        settle()
        return c
    }

    fun command(words: List<String>): String = runCatching {
        if (car == null) connect()
        when (words.firstOrNull()) {
            null -> {}
            "click" -> press(words.drop(1).joinToString(" "))
            "refresh" -> refresh()
            "back" -> back()
            else -> return "nieznane polecenie auta: ${words[0]}"
        }
        show()
    }.getOrElse { "błąd: ${it.message}" }

    fun screens() = car!!.getCarService(TestScreenManager::class.java)
    fun template(): Template = screens().top.onGetTemplate()

    /** What the car shows: the title, rows and actions (controls numbered #N), then new toasts and started apps. */
    fun show(): String {
        val out = lines().map { it.first }.toMutableList()
        val toasts = car!!.getCarService(TestAppManager::class.java).toastsShown
        toasts.drop(toastsSeen).forEach { out += "(komunikat) $it" }; toastsSeen = toasts.size
        car!!.startCarAppIntents.drop(intentsSeen).forEach { out += "(uruchomiono) ${it.action} ${it.dataString}" }
        intentsSeen = car!!.startCarAppIntents.size
        return out.joinToString("\n")
    }

    fun press(target: String) {
        val all = lines().filter { it.second != null }
        val hit = if (target.startsWith("#")) all.firstOrNull { it.first.startsWith("[$target] ") }
        else all.firstOrNull { it.first.substringAfter("] ").contains(target, ignoreCase = true) }
        (hit?.second ?: error("nie ma na ekranie auta: $target"))()
        settle()
    }

    fun refresh() {
        (template() as PlaceListMapTemplate).onContentRefreshDelegate!!.sendContentRefreshRequested(done)
        settle()
    }

    fun back() { screens().pop(); shadowOf(Looper.getMainLooper()).idle() }

    /**
     * The host's main loop: what the screens post (loads, clicks, toasts) runs until the car shows
     * something new (the top screen drawn anew, a toast, an app started) or [ms] pass.
     */
    fun settle(ms: Long = 10_000) {
        val app = car!!.getCarService(TestAppManager::class.java)
        fun drawn() = screens().top.let { s -> s to app.templatesReturned.count { it.first === s } }
        val (top, n) = drawn(); val toasts = app.toastsShown.size; val started = car!!.startCarAppIntents.size
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); Thread.sleep(20)
            val (s, m) = drawn()
            if (m > (if (s === top) n else 0) || app.toastsShown.size > toasts || car!!.startCarAppIntents.size > started) break
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
    }

    private val done = object : OnDoneCallback {}

    private fun lines(): List<Pair<String, (() -> Unit)?>> {
        val out = mutableListOf<Pair<String, (() -> Unit)?>>()
        var n = 0
        fun control(label: String, click: (() -> Unit)?) { out += (if (click != null) "[#${++n}] " else "") + label to click }
        fun action(a: Action) = when (a.type) {
            Action.TYPE_BACK -> control("← Wstecz") { back() }
            Action.TYPE_APP_ICON -> {}
            else -> control(text(a.title), a.onClickDelegate?.let { d -> { d.sendClick(done) } })
        }
        fun rows(list: ItemList?) {
            list ?: return
            list.items.filterIsInstance<Row>().forEach { r ->
                control((listOf(text(r.title)) + r.texts.map { text(it) }).joinToString(" — "), r.onClickDelegate?.let { d -> { d.sendClick(done) } })
            }
            if (list.items.isEmpty()) list.noItemsMessage?.let { control(text(it), null) }
        }
        when (val t = template()) {
            is PlaceListMapTemplate -> {
                control(text(t.title), null)
                if (t.isLoading) control("(wczytuję…)", null)
                t.actionStrip?.actions?.forEach { action(it) }
                rows(t.itemList)
            }
            is PaneTemplate -> {
                control(text(t.header?.title ?: t.title), null)
                (t.header?.startHeaderAction ?: t.headerAction)?.let { action(it) }
                if (t.pane.isLoading) control("(wczytuję…)", null)
                t.pane.rows.forEach { r -> control((listOf(text(r.title)) + r.texts.map { text(it) }).joinToString(" — "), null) }
                t.pane.actions.forEach { action(it) }
            }
            is ListTemplate -> {
                control(text(t.header?.title ?: t.title), null)
                (t.header?.startHeaderAction ?: t.headerAction)?.let { action(it) }
                if (t.isLoading) control("(wczytuję…)", null)
                rows(t.singleList)
            }
            else -> control(t.javaClass.simpleName, null)
        }
        return out
    }

    /** A car text as the host draws it: a distance span shows its distance. */
    private fun text(t: CarText?): String {
        val s = t?.toCharSequence() ?: return ""
        if (s !is Spanned) return s.toString()
        val b = StringBuilder(s)
        s.getSpans(0, s.length, DistanceSpan::class.java).sortedByDescending { s.getSpanStart(it) }.forEach { span ->
            val d = span.distance!!
            val shown = when (d.displayUnit) {
                Distance.UNIT_METERS -> "%.0f m".format(PL, d.displayDistance)
                Distance.UNIT_KILOMETERS_P1 -> "%.1f km".format(PL, d.displayDistance)
                else -> "%.0f km".format(PL, d.displayDistance)
            }
            b.replace(s.getSpanStart(span), s.getSpanEnd(span), shown)
        }
        return b.toString()
    }
}
