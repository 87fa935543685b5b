package pl.solrerio.app

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.core.content.FileProvider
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
