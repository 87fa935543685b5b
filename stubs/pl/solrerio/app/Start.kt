/*
 * Stand-in for the phone's screen and launcher (the start, see README): starts the stand-in team
 * server with an admin account and an invite for it and for a new account, prints the invite links,
 * starts the app under Robolectric the way a launcher does (App and MainActivity from the manifest,
 * on a phone that Device.online makes) and reads commands from standard input:
 *   tree                texts and controls on screen; controls get a number #N
 *   click TEXT|#N       taps the control whose label contains TEXT (or number N)
 *   type FIELD|#N TEXT  replaces the text of the field labelled FIELD (or number N)
 *   back                the system back button
 *   shot FILE.png       saves a screenshot
 *   car …               the car's head unit (CarHead: car, car click TEXT, car refresh, car back)
 *   gps LAT LON         a fix from the GPS receiver (Device.gps)
 *   vehicle enter|exit  Play services' activity transition in a vehicle (Device.vehicle)
 *   file FILE           answers the app's open request to another app (the camera's picture, a
 *                       picked photo or document) with FILE
 *   quit
 * Quote a label with spaces: click "Dołącz z zaproszenia".
 */
package pl.solrerio.app

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import androidx.activity.ComponentActivity
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.text.AnnotatedString
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.time.Duration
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
import org.robolectric.annotation.experimental.LazyApplication
import pl.solrerio.stub.AdminRoutes
import pl.solrerio.stub.OrtoRoutes
import pl.solrerio.stub.TeamServer

fun main() {
    val r = JUnitCore().run(Start::class.java)
    r.failures.forEach { System.err.println(it.trace) }
    exitProcess(if (r.wasSuccessful()) 0 else 1)
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [AnyThreadToast::class])
@LazyApplication(LazyApplication.LazyLoad.ON)
class Start {
    init { Device.online() }   // before the app is created
    @get:Rule val ui = createEmptyComposeRule().also { Phone.ui = it }

    @Test
    fun run() {
        val (server, _) = TeamServer.withAdmin()
        server.start()
        System.setProperty("solrerio.orto", OrtoRoutes.base(server))   // offline maps' tiles from the stand-in
        val admin = AdminRoutes.invite(server, server.users.single { it.isAdmin })
        val invite = AdminRoutes.invite(server, server.addUser("ala"))
        println("Serwer zespołu: ${server.url} (konto administratora „admin”)")
        println("Zaproszenie dla konta administratora „admin”: ${server.url}/join#${admin.code}")
        println("Zaproszenie dla nowego konta „ala”: ${server.url}/join#${invite.code}")
        val activity = Phone.launch().get()
        println("Gotowe. Polecenia: tree, click TEXT, type FIELD TEXT, back, shot FILE.png, car …, gps LAT LON, vehicle enter|exit, file FILE, quit")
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
                    "back" -> { activity.onBackPressedDispatcher.onBackPressed(); "ok" }
                    "shot" -> { Phone.shot(File(words[1])); "zapisano ${words[1]}" }
                    "car" -> CarHead.command(words.drop(1))
                    "gps" -> { Device.gps(activity.application, words[1].toDouble(), words[2].toDouble()); "ok" }
                    "vehicle" -> "zdarzenie dla ${Device.vehicle(activity.application, words[1] == "enter")} żądań"
                    "file" -> Phone.answer(activity, File(words[1]))
                    "quit" -> break
                    else -> "nieznane polecenie: ${words[0]}"
                }
            }.getOrElse { it.printStackTrace(); "błąd: ${it.message}" }
            Phone.settle()
            Device.serve(activity.application)
            println(out)
        }
        Device.stopServices()
        server.stop()
    }
}

/**
 * The screen as a person uses it: launch, read, tap, type, look; through the app's windows and
 * their Compose semantics, on the main looper as a phone runs it. Shared by the start and the tests.
 */
object Phone {
    /** The run's Compose test rule: its clock drives the app's frames and effects, so that the
     *  ever-running animations (the status LEDs) don't keep the main looper busy. */
    lateinit var ui: ComposeTestRule

    /** Starts MainActivity as the launcher does (or with [intent]) and lets it settle. */
    fun launch(intent: Intent? = null): ActivityController<MainActivity> {
        val ctx = ApplicationProvider.getApplicationContext<android.content.Context>()
        val i = intent ?: Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        i.setClassName(ctx, MainActivity::class.java.name)
        return Robolectric.buildActivity(MainActivity::class.java, i).setup().also { settle() }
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

    private fun control(target: String, field: Boolean): SemanticsNode {
        val all = tree().filter { it.second.trimStart().startsWith("[#") }
        val pick = if (target.startsWith("#")) all.firstOrNull { it.second.trimStart().startsWith("[$target ") }
        else all.filter { (n, _) -> !field || n.config.contains(SemanticsActions.SetText) }
            .let { c -> c.firstOrNull { it.second.substringAfter("] ") == target } ?: c.firstOrNull { it.second.substringAfter("] ").contains(target, ignoreCase = true) } }
        return pick?.first ?: error("nie ma na ekranie: $target")
    }

    fun click(target: String) {
        val node = control(target, false)
        check(!node.config.contains(SemanticsProperties.Disabled)) { "nieaktywny: $target" }
        node.config[SemanticsActions.OnClick].action!!.invoke()
        settle()
    }

    fun longClick(target: String) {
        control(target, false).config[SemanticsActions.OnLongClick].action!!.invoke()
        settle()
    }

    fun type(field: String, text: String) {
        control(field, true).config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(text))
        settle()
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
