/*
 * Stand-in for the phone's screen and launcher (the start, see README): starts the stand-in team
 * server with an admin account and an invite for it and for a new account, prints the invite links,
 * starts the app under Robolectric the way a launcher does (App and MainActivity from the manifest,
 * on a phone that Device.online makes) and reads commands from standard input:
 *   tree                texts and controls on screen; controls get a number #N
 *   click TEXT|#N       taps where the control whose label contains TEXT (or number N), or else such a
 *                       text, is on screen; what covers it there takes the touch
 *   hold TEXT|#N        a long press on that control
 *   drag TEXT|#N DX DY | drag TEXT|#N TEXT2|#M   a long press and a drag by DX, DY dp or onto another one
 *   doubletap [TEXT|#N], pinch [TEXT|#N] out|in   a double tap; two fingers apart or together (no
 *                       target: the middle of the screen)
 *   finger              the user's finger on the sensor: the biometric prompt (the app lock) succeeds
 *   swipe TEXT|#N left|right|up|down   a swipe across the control or text (up and down: across the
 *                       list that holds it)
 *   type FIELD|#N TEXT  replaces the text of the field labelled FIELD (or number N)
 *   back                the system back button, to the window on top
 *   shot FILE.png       saves a screenshot
 *   car …               the car's head unit (CarHead: car, car click TEXT, car refresh, car back)
 *   gps LAT LON [KMH]   a fix from the GPS receiver (Device.gps), with the speed if given
 *   vehicle enter|exit  Play services' activity transition in a vehicle (Device.vehicle)
 *   geo ADDRESS         what the phone's Geocoder answers for any point from now on (StartGeocoder)
 *   file FILE           answers the app's open request to another app (the camera's picture, a
 *                       picked photo or document) with FILE
 *   notifications       the app's notifications in the shade, numbered, with their actions
 *   notification N [ACTION [TEXT]]   taps notification N, or its action ACTION with TEXT typed as
 *                       the reply where the action takes one
 *   open URI            a link opened from another app, delivered as Android delivers it
 *   away MINUTES        the app in the background: stopped, the phone's clock moved on, brought back
 *   bt connect|disconnect MAC NAME   the car's Bluetooth device, paired with the phone (Device.bluetooth)
 *   charge on|off       the charger plugged in or out (Device.charge)
 *   reboot              the phone restarts (Device.reboot)
 *   network off|on      the network goes away or comes back (Device.network)
 *   quit
 * After each command it prints the toasts the app showed meanwhile and the downloads that the
 * phone's download manager carried out for the app (Device.downloads). The screen is a common phone's
 * (411×914 dp, 420 dpi).
 * Quote a label with spaces: click "Dołącz z zaproszenia".
 */
package pl.solrerio.app

import android.app.Activity
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.app.RemoteInput
import android.content.Context
import android.content.Intent
import android.content.IntentSender
import android.content.pm.PackageInstaller
import android.graphics.Bitmap
import android.graphics.Canvas
import android.location.Address
import android.location.Geocoder
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.os.SystemClock
import android.provider.MediaStore
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
import android.view.WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
import android.view.WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
import android.view.WindowManagerGlobal
import androidx.activity.ComponentActivity
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.TouchInjectionScope
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.click
import androidx.compose.ui.test.doubleClick
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.pinch
import androidx.compose.ui.test.swipe
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.time.Duration
import java.util.Locale
import kotlin.system.exitProcess
import org.junit.Rule
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.util.ReflectionHelpers
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.shadows.ShadowPackageInstaller
import org.robolectric.shadows.ShadowUiAutomation
import pl.solrerio.stub.AdminRoutes
import pl.solrerio.stub.OrtoRoutes
import pl.solrerio.stub.StartData
import pl.solrerio.stub.TeamServer

fun main() {
    val r = JUnitCore().run(Start::class.java)
    r.failures.forEach { System.err.println(it.trace) }
    exitProcess(if (r.wasSuccessful()) 0 else 1)
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h914dp-420dpi", shadows = [AnyThreadToast::class, StartGeocoder::class, StartInstallSession::class])
@LazyApplication(LazyApplication.LazyLoad.ON)
class Start {
    init { Device.online() }   // before the app is created
    @get:Rule val ui = createEmptyComposeRule().also { Phone.ui = it }

    @Test
    fun run() {
        val (server, _) = TeamServer.withAdmin()
        StartData.seed(server)   // outside records around StartData.LAT/LON, a release, proposed rules
        server.start()
        System.setProperty("solrerio.orto", OrtoRoutes.base(server))   // offline maps' tiles from the stand-in
        val admin = AdminRoutes.invite(server, server.users.single { it.isAdmin })
        val invite = AdminRoutes.invite(server, server.addUser("ala"))
        println("Serwer zespołu: ${server.url} (konto administratora „admin”)")
        println("Zaproszenie dla konta administratora „admin”: ${server.url}/join#${admin.code}")
        println("Zaproszenie dla nowego konta „ala”: ${server.url}/join#${invite.code}")
        val activity = Phone.launch().get()
        println("Gotowe. Polecenia: tree, click TEXT, hold TEXT, swipe TEXT KIERUNEK, type FIELD TEXT, back, shot FILE.png, car …, gps LAT LON [KMH], geo ADRES, vehicle enter|exit, file FILE, notifications, notification N [AKCJA [TEKST]], open URI, away MINUTY, finger, bt connect|disconnect MAC NAZWA, charge on|off, reboot, drag TEXT DX DY|TEXT2, doubletap [TEXT], pinch [TEXT] out|in, network off|on, quit")
        val input = System.`in`.bufferedReader()
        val boot = System.currentTimeMillis() - SystemClock.uptimeMillis()
        while (true) {
            print("> "); System.out.flush()
            val words = Phone.words(input.readLine() ?: break)
            // The phone's clock went on while it waited: the app's timers and delayed work come due as on a phone.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(maxOf(0, System.currentTimeMillis() - boot - SystemClock.uptimeMillis())))
            val out = runCatching {
                when (words.firstOrNull()) {
                    null -> ""
                    "tree" -> Phone.tree().joinToString("\n") { it.second }
                    "click" -> { Phone.click(words.drop(1).joinToString(" ")); "ok" }
                    "type" -> { Phone.type(words[1], words.drop(2).joinToString(" ")); "ok" }
                    "back" -> { Phone.back(); "ok" }
                    "shot" -> { Phone.shot(File(words[1])); "zapisano ${words[1]}" }
                    "car" -> CarHead.command(words.drop(1))
                    "gps" -> { Device.gps(activity.application, words[1].toDouble(), words[2].toDouble(), kmh = words.getOrNull(3)?.toFloat()); "ok" }
                    "geo" -> { StartGeocoder.address = words.drop(1).joinToString(" "); "ok" }
                    "vehicle" -> "zdarzenie dla ${Device.vehicle(activity.application, words[1] == "enter")} żądań"
                    "file" -> Phone.answer(activity, File(words[1]))
                    "hold" -> { Phone.longClick(words.drop(1).joinToString(" ")); "ok" }
                    "swipe" -> { Phone.swipe(words.drop(1).dropLast(1).joinToString(" "), words.last()); "ok" }
                    "drag" -> { Phone.drag(words[1], words.drop(2)); "ok" }
                    "doubletap" -> { Phone.doubleTap(words.drop(1).joinToString(" ")); "ok" }
                    "pinch" -> { Phone.pinch(words.drop(1).dropLast(1).joinToString(" "), words.last() == "out"); "ok" }
                    "notifications" -> Phone.notifications()
                    "notification" -> Phone.tapNotification(words[1].toInt(), words.getOrNull(2), words.drop(3).joinToString(" "))
                    "open" -> Phone.open(words[1])
                    "away" -> { Phone.away(words[1].toLong()); "ok" }
                    "bt" -> { Device.bluetooth(activity.application, words[1] == "connect", words[2], words.drop(3).joinToString(" ")); "ok" }
                    "charge" -> { Device.charge(activity.application, words[1] == "on"); Phone.settle(500)
                        if (Phone.keptOn()) "ładuje się; ekran nie gaśnie" else "ok" }
                    "reboot" -> { Device.reboot(activity.application); "ok" }
                    "network" -> { Device.network(activity.application, words[1] == "on"); "ok" }
                    "finger" -> Device.finger()
                    "quit" -> break
                    else -> "nieznane polecenie: ${words[0]}"
                }
            }.getOrElse { it.printStackTrace(); "błąd: ${it.message}" }
            Phone.settle()
            Device.serve(activity.application)
            println(out)
            Phone.toasts().forEach { println("(toast) $it") }
            Device.downloads(activity.application).forEach { println("(pobrano) $it") }
        }
        Device.stopServices()
        server.stop()
    }
}

/**
 * The phone's Geocoder in the start: every point gets the address that `geo` gave (Robolectric's
 * ShadowGeocoder keeps its answer per Geocoder, and the app makes a new one for each lookup).
 */
@Implements(Geocoder::class)
class StartGeocoder {
    @Implementation
    fun getFromLocation(lat: Double, lon: Double, max: Int, listener: Geocoder.GeocodeListener) =
        listener.onGeocode(listOfNotNull(address?.let { Address(Locale.getDefault()).apply { setAddressLine(0, it); latitude = lat; longitude = lon } }))

    companion object {
        @Volatile var address: String? = null
        @JvmStatic @Implementation fun isPresent() = true
    }
}

/**
 * The phone's package installer in the start: a session that an app commits without the right to
 * install by itself waits for the user, whom the system's installer asks to confirm (Robolectric's
 * answers at once without a status, which the app reads as a failed install).
 */
@Implements(PackageInstaller.Session::class)
class StartInstallSession : ShadowPackageInstaller.ShadowSession() {
    @Implementation
    override fun commit(statusReceiver: IntentSender) = statusReceiver.sendIntent(ApplicationProvider.getApplicationContext(), 0,
        Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
            .putExtra(Intent.EXTRA_INTENT, Intent("android.content.pm.action.CONFIRM_INSTALL")), null, null)
}

/**
 * The screen as a person uses it: launch, read, tap, type, look; through the app's windows and
 * their Compose semantics, on the main looper as a phone runs it. Shared by the start and the tests.
 */
object Phone {
    /** The run's Compose test rule: its clock drives the app's frames and effects, so that the
     *  ever-running animations (the status LEDs) don't keep the main looper busy. */
    lateinit var ui: ComposeTestRule
    /** The MainActivity that [launch] started last. */
    lateinit var screen: ActivityController<MainActivity>
    private var toastsSeen = 0
    private var awayMs = 0L

    /** Starts MainActivity as the launcher does (or with [intent]) and lets it settle. */
    fun launch(intent: Intent? = null): ActivityController<MainActivity> {
        val ctx = ApplicationProvider.getApplicationContext<android.content.Context>()
        val i = intent ?: Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        i.setClassName(ctx, MainActivity::class.java.name)
        return Robolectric.buildActivity(MainActivity::class.java, i).setup().also { screen = it; settle() }
    }

    /** Runs the main looper for [ms] of app time, letting background calls (e.g. to the server) come back. */
    fun settle(ms: Long = 2_000) {
        repeat((ms / 100).toInt()) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            ui.mainClock.advanceTimeBy(100)
            Thread.sleep(40)
        }
    }

    /** Answers the app's open request to another app with [file], as the user taking or picking it there:
     *  the camera writes the picture where the app asked (MediaStore.EXTRA_OUTPUT), a picker hands on the file. */
    fun answer(activity: Activity, file: File): String {
        val shadow = shadowOf(activity)
        val request = shadow.nextStartedActivityForResult ?: return "brak żądania"
        val out = request.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)
        if (out != null) activity.contentResolver.openOutputStream(out)!!.use { o -> file.inputStream().use { it.copyTo(o) } }
        shadow.receiveResult(request.intent, Activity.RESULT_OK, if (out != null) null else Intent().setData(Uri.fromFile(file)))
        return "ok"
    }

    fun words(line: String): List<String> =
        Regex("\"([^\"]*)\"|(\\S+)").findAll(line).map { it.groupValues[1].ifEmpty { it.groupValues[2] } }.toList()

    /** The Compose roots of all windows (activity, dialogs, popups), bottom one first. */
    private fun roots(): List<ViewRootForTest> {
        fun find(v: View): List<ViewRootForTest> = when (v) {
            is ViewRootForTest -> listOf(v)
            is ViewGroup -> (0 until v.childCount).flatMap { find(v.getChildAt(it)) }
            else -> emptyList()
        }
        return WindowManagerGlobal.getInstance().windowViews.filter { it.isAttachedToWindow }.flatMap { find(it) }
    }

    /** Each node with a text or a control, as (node, line); controls are numbered #1, #2, … */
    fun tree(): List<Pair<SemanticsNode, String>> {
        val out = mutableListOf<Pair<SemanticsNode, String>>()
        var n = 0
        fun walk(node: SemanticsNode, depth: Int) {
            val c = node.config
            val label = (c.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
                c.getOrNull(SemanticsProperties.ContentDescription).orEmpty()).joinToString(" ").trim()
                .ifEmpty { c.getOrNull(SemanticsActions.OnClick)?.label.orEmpty() }
            val value = c.getOrNull(SemanticsProperties.EditableText)?.text
            val kind = when {
                c.contains(SemanticsActions.SetText) -> "pole"
                c.contains(SemanticsProperties.ToggleableState) -> "przełącznik " + c[SemanticsProperties.ToggleableState]
                c.contains(SemanticsActions.OnClick) -> "przycisk"
                else -> null
            }
            val off = if (c.contains(SemanticsProperties.Disabled)) " (nieaktywny)" else ""
            val sel = if (c.getOrNull(SemanticsProperties.Selected) == true) " (wybrany)" else ""
            if (kind != null || label.isNotEmpty()) {
                val head = if (kind != null) "[#${++n} $kind$off$sel] " else ""
                out += node to "  ".repeat(depth) + head + label + (value?.let { " = \"$it\"" } ?: "")
            }
            node.children.forEach { walk(it, depth + 1) }
        }
        roots().forEach { walk(it.semanticsOwner.rootSemanticsNode, 0) }
        return out
    }

    /** The texts on screen, one per line (for tests). */
    fun text(): String = tree().joinToString("\n") { it.second.trim() }

    /** The control (with [texts], also the plain text) that [target] names: its number, its label, or a part of it. */
    private fun control(target: String, field: Boolean, texts: Boolean = false): SemanticsNode {
        val all = tree().filter { texts || it.second.trimStart().startsWith("[#") }
        val pick = if (target.startsWith("#")) all.firstOrNull { it.second.trimStart().startsWith("[$target ") }
        else all.filter { (n, _) -> !field || n.config.contains(SemanticsActions.SetText) }
            .let { c -> c.firstOrNull { it.second.trimStart().substringAfter("] ") == target } ?: c.firstOrNull { it.second.trimStart().substringAfter("] ").contains(target, ignoreCase = true) } }
        return pick?.first ?: error("nie ma na ekranie: $target")
    }

    /** A tap where the control [target] (or else the text) is on screen: what covers it there takes the touch. */
    fun click(target: String) {
        val node = spot(target)
        check(!node.config.contains(SemanticsProperties.Disabled)) { "nieaktywny: $target" }
        touch(node) { click(it.center) }
        settle()
    }

    /** A long press, a finger held on [target]. */
    fun longClick(target: String) { touch(spot(target)) { longClick(it.center) }; settle() }

    /** A long press on [target], then the finger moved by [to] (DX DY in dp) or onto the control or text [to], and lifted. */
    fun drag(target: String, to: List<String>) {
        val node = spot(target)
        touch(node) { r ->
            val d = if (to.size == 2) Offset(to[0].toFloat().dp.toPx(), to[1].toFloat().dp.toPx()) else spot(to[0]).onScreen().center - node.onScreen().center
            down(r.center); moveBy(Offset.Zero, viewConfiguration.longPressTimeoutMillis + 100); repeat(20) { moveBy(d / 20f) }; up()
        }
        settle()
    }

    /** A double tap on [target] (empty: the middle of the screen). */
    fun doubleTap(target: String) { touch(spot(target)) { doubleClick(it.center) }; settle() }

    /** Two fingers on [target] (empty: the middle of the screen) moved apart ([out]) or together. */
    fun pinch(target: String, out: Boolean) {
        touch(spot(target)) { r ->
            val near = Offset(40.dp.toPx(), 0f); val far = near * 4f
            if (out) pinch(r.center - near, r.center - far, r.center + near, r.center + far) else pinch(r.center - far, r.center - near, r.center + far, r.center + near)
        }
        settle()
    }

    /** The control that [target] names, else the text; empty: the window on top, whose middle is the screen's. */
    private fun spot(target: String): SemanticsNode = if (target.isEmpty()) roots().last().semanticsOwner.rootSemanticsNode
        else runCatching { control(target, false) }.getOrElse { control(target, false, texts = true) }

    private fun SemanticsNode.onScreen() = Rect(positionOnScreen, Size(size.width - 1f, size.height - 1f))

    /** Touch input where [node] is on screen, as a finger gives it (scrolled into view first, as a person scrolls to
     *  it): the window on top there takes it (a dialog or a focusable popup takes every touch while it is up);
     *  [gesture] gets the node's bounds in that window. */
    private fun touch(node: SemanticsNode, gesture: TouchInjectionScope.(Rect) -> Unit) {
        runCatching { ui.onNode(SemanticsMatcher("#${node.id}") { it.id == node.id }).performScrollTo() }
        val at = node.onScreen()
        val top = roots().sortedBy { (it.view.rootView.layoutParams as WindowManager.LayoutParams).type }.lastOrNull {
            val f = (it.view.rootView.layoutParams as WindowManager.LayoutParams).flags
            f and FLAG_NOT_TOUCHABLE == 0 && (f and (FLAG_NOT_FOCUSABLE or FLAG_NOT_TOUCH_MODAL) == 0 || it.semanticsOwner.rootSemanticsNode.onScreen().contains(at.center))
        }!!.semanticsOwner.rootSemanticsNode
        ui.onNode(SemanticsMatcher("#${top.id}") { it.id == top.id }).performTouchInput { gesture(at.translate(-top.positionOnScreen)) }
    }

    /** The system back button: its key events reach the window on top (a dialog, a popup, else the activity). */
    fun back() {
        listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP).forEach { ShadowUiAutomation.injectInputEvent(KeyEvent(it, KeyEvent.KEYCODE_BACK)) }
        settle()
    }

    fun type(field: String, text: String) {
        control(field, true).config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(text))
        settle()
    }

    /** A swipe across the control or text [target]; up and down across the list that holds it. */
    fun swipe(target: String, dir: String) {
        var node = spot(target)
        if (dir == "up" || dir == "down") node = generateSequence(node) { it.parent }.firstOrNull { it.config.contains(SemanticsActions.ScrollBy) } ?: node
        touch(node) { r ->
            val (from, to) = when (dir) { "left" -> r.centerRight to r.centerLeft; "right" -> r.centerLeft to r.centerRight
                "up" -> r.bottomCenter to r.topCenter; "down" -> r.topCenter to r.bottomCenter; else -> error("kierunek: left, right, up, down") }
            swipe(from, to)
        }
        settle()
    }

    private fun shade() = ApplicationProvider.getApplicationContext<Context>().getSystemService(NotificationManager::class.java).activeNotifications

    /** The app's notifications as the shade shows them: title, text and the actions (⮐: takes a typed reply). */
    fun notifications(): String = shade().mapIndexed { i, s ->
        val e = s.notification.extras
        "[${i + 1}] " + listOfNotNull(e.getCharSequence(Notification.EXTRA_TITLE), e.getCharSequence(Notification.EXTRA_BIG_TEXT) ?: e.getCharSequence(Notification.EXTRA_TEXT)).joinToString(" — ") +
            s.notification.actions.orEmpty().joinToString("") { "\n    <${it.title}>" + if (it.remoteInputs != null) " ⮐" else "" }
    }.joinToString("\n").ifEmpty { "brak powiadomień" }

    /** Taps notification [n] (auto-cancel removes it) or its [action], whose reply fields get [reply] as Android fills them in. */
    fun tapNotification(n: Int, action: String?, reply: String): String {
        val ctx = ApplicationProvider.getApplicationContext<Context>()
        val s = shade().getOrNull(n - 1) ?: error("nie ma powiadomienia $n")
        val a = action?.let { t -> s.notification.actions.orEmpty().firstOrNull { it.title.contains(t, true) } ?: error("nie ma akcji: $t") }
        val fill = Intent()
        a?.remoteInputs?.let { inputs -> RemoteInput.addResultsToIntent(inputs, fill, Bundle().apply { inputs.forEach { putCharSequence(it.resultKey, reply) } }) }
        (if (a != null) a.actionIntent else s.notification.contentIntent ?: error("powiadomienie bez akcji")).send(ctx, 0, fill)
        if (a == null && s.notification.flags and Notification.FLAG_AUTO_CANCEL != 0) ctx.getSystemService(NotificationManager::class.java).cancel(s.tag, s.id)
        return deliver()
    }

    /** A link opened from another app ([uri]), as Android hands it on. */
    fun open(uri: String): String {
        ApplicationProvider.getApplicationContext<Context>().startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(uri))
            .addCategory(Intent.CATEGORY_BROWSABLE).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        return deliver()
    }

    /** The activities started meanwhile: one that resolves to MainActivity reaches it as its new intent (singleTop, on
     *  top: paused, the intent, resumed); others belong to other apps and are named. */
    fun deliver(): String {
        val ctx = ApplicationProvider.getApplicationContext<Context>()
        shadowOf(Looper.getMainLooper()).idle()
        val out = mutableListOf<String>()
        while (true) {
            val i = shadowOf(ctx as Application).nextStartedActivity ?: break
            val to = i.component?.className ?: ctx.packageManager.resolveActivity(i, 0)?.activityInfo?.name
            if (to == MainActivity::class.java.name) { screen.pause().newIntent(i).resume(); out += "otwarto aplikację" }
            else out += "inna aplikacja: ${i.action} ${i.dataString.orEmpty()}"
        }
        settle()
        return out.joinToString("\n").ifEmpty { "ok" }
    }

    /** The app in the background for [minutes]: stopped, the phone's clocks moved on (the wall clock through
     *  libfaketime, see start.sh; then what fell due meanwhile runs, as after Doze), brought back. */
    fun away(minutes: Long) {
        screen.pause().stop()
        System.getenv("FAKETIME_TIMESTAMP_FILE")?.let { f ->
            val to = System.currentTimeMillis() + minutes * 60_000
            awayMs += minutes * 60_000; File(f).writeText("+${awayMs / 1000}s\n")
            repeat(30) { if (System.currentTimeMillis() < to - 1_000) Thread.sleep(100) }   // read again within a second
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(minutes))
        settle()   // work that came due meanwhile (a worker starts on the main thread) runs before the app is back
        screen.restart().resume()
        settle()
    }

    /** Whether a view on screen keeps it on. */
    fun keptOn(): Boolean {
        fun on(v: View): Boolean = v.keepScreenOn || v is ViewGroup && (0 until v.childCount).any { on(v.getChildAt(it)) }
        return WindowManagerGlobal.getInstance().windowViews.any { on(it) }
    }

    /** The toasts the app showed since the last call. */
    fun toasts(): List<String> {
        val all = shadowOf(ApplicationProvider.getApplicationContext<Application>()).shownToasts
        return all.drop(toastsSeen).map { ReflectionHelpers.getField<String>(shadowOf(it), "text") }.also { toastsSeen = all.size }
    }

    /** The windows as they stand on screen, the activity first. */
    fun shot(file: File) {
        val views = WindowManagerGlobal.getInstance().windowViews.filter { it.isAttachedToWindow }
        val base = views.first()
        val bmp = Bitmap.createBitmap(base.width, base.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        views.forEach { v ->
            val at = IntArray(2).also { v.getLocationOnScreen(it) }
            canvas.save(); canvas.translate(at[0].toFloat(), at[1].toFloat()); v.draw(canvas); canvas.restore()
        }
        file.absoluteFile.parentFile?.mkdirs()
        file.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
