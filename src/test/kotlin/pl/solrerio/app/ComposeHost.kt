package pl.solrerio.app

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.core.content.FileProvider
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.rules.ExternalResource
import org.robolectric.Robolectric

/**
 * Starts the app (MainActivity) or hosts one of its pieces in a plain activity started by
 * Robolectric, so it runs on the main looper as on a phone (use with createEmptyComposeRule()).
 */
class ComposeHost : ExternalResource() {
    lateinit var activity: ComponentActivity

    override fun before() {
        // FileProvider keeps its roots per authority; each test has its own storage directories.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    }

    /** The app as the launcher starts it; then a tap on each of [go] (a tab, a button of "Więcej"). */
    fun start(compose: ComposeTestRule, vararg go: String) {
        ActivityScenario.launch(MainActivity::class.java).onActivity { activity = it }
        go.forEach { compose.onNodeWithText(it).performClick() }
    }

    fun show(content: @Composable () -> Unit) {
        activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent(content = content)
    }
}

/**
 * A compose rule whose effects go on after a withContext(Dispatchers.IO) on the test's main thread,
 * as on a phone. The default rule goes on on the IO thread that ended the call: two loads then fill
 * one list at once (a LazyColumn key used twice), or what a dialog loads when it opens sometimes never
 * shows. Not the rule of every class: with it, waitForIdle never ends on the feedback and offline
 * map screens.
 */
@OptIn(ExperimentalTestApi::class)
fun appComposeRule(): ComposeTestRule = createEmptyComposeRule(StandardTestDispatcher())
