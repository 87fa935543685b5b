package pl.solrerio.app

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.core.content.FileProvider
import org.junit.rules.ExternalResource
import org.robolectric.Robolectric

/**
 * Hosts a screen of the app in a plain activity started by Robolectric, so the screen runs on the
 * main looper as on a phone (use with createEmptyComposeRule()).
 */
class ComposeHost : ExternalResource() {
    lateinit var activity: ComponentActivity

    override fun before() {
        // FileProvider keeps its roots per authority; each test has its own storage directories.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    }

    fun show(content: @Composable () -> Unit) {
        activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent(content = content)
    }
}
