/*
 * Tests the long-poll change feed and ChangeWatcher against the stub's revision counter. The test
 * first checks that Api.waitChanges with -1 returns the current revision. It then runs the watcher
 * on a background scope, moves the revision with bump() and polls the shared reload counter until
 * it changes. After the stub is stopped, the feed must give null instead of throwing.
 */
package pl.solrerio.app

import androidx.compose.runtime.mutableIntStateOf
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The long-poll change feed (Api.waitChanges) and ChangeWatcher, which reloads when the revision moves. */
@RunWith(RobolectricTestRunner::class)
class ChangeFeedTest {
    @get:Rule val server = TestServer()

    @Test
    fun watcherReloadsWhenTheServerRevisionMoves() {
        val prefs = Prefs(server.ctx)
        val v = Api.waitChanges(prefs, -1)!!
        assertEquals(server.s.revision, v)
        val reload = mutableIntStateOf(0)
        val scope = CoroutineScope(Dispatchers.Default)
        // The watcher runs on Dispatchers.Default until the scope is cancelled below. Its only
        // output here is the reload counter.
        scope.launch { ChangeWatcher(server.ctx, reload)(this) }
        // Half a second with no change on the server must leave the counter at zero.
        Thread.sleep(500)
        assertEquals(0, reload.intValue)
        server.s.bump()
        val end = System.currentTimeMillis() + 5_000
        // Polls every 20 ms for up to 5 s, so a slow long-poll answer does not fail the test
        // early.
        while (reload.intValue == 0 && System.currentTimeMillis() < end) Thread.sleep(20)
        scope.cancel()
        assertEquals(1, reload.intValue)
        server.s.stop()
        assertNull(Api.waitChanges(prefs, v))
    }
}
