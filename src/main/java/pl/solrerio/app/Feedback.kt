/*
 * Shows the user's feedback list: local submissions still waiting to be sent appear first, then
 * the items fetched from the server, with pull-to-refresh, an open/closed filter for admins, a
 * dialog for new reports and a full-screen image viewer. A single LaunchedEffect loads both lists
 * whenever the reload counter, admin flag or status filter changes, marks any unread items as seen
 * and then asks the caller to refresh the badge. fetchFeed turns the server JSON into FeedbackItem
 * objects with FbComment lists. The admin flag, viewer target and reload counter are passed to
 * FeedbackItemContent as the same state holders the screen uses.
 */
package pl.solrerio.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Feedback
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

@Composable
fun FeedbackScreen(
    modifier: Modifier,
    screen: Screen?,
    onBadge: () -> Unit,
) {
    val context = LocalContext.current
    val prefs = remember { Prefs(context) }
    val scope = rememberCoroutineScope()
    // Kept as the state object rather than only a delegate, so FeedbackItemContent receives the
    // same counter that the effect below watches.
    val reloadState = remember { mutableIntStateOf(0) }
    var reload by reloadState
    var refreshing by remember { mutableStateOf(false) }
    var items by remember { mutableStateOf<List<FeedbackItem>?>(null) }
    var pending by remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    var err by remember { mutableStateOf<String?>(null) }
    // Read from Prefs only on first composition because of remember. The holder itself is passed
    // on as all.
    val all = remember { mutableStateOf(prefs.isAdmin) }
    var isAdmin by all
    // Only the admin filter chips change this, so non-admins always stay on "open".
    var status by remember { mutableStateOf("open") }
    var formOpen by remember { mutableStateOf(false) }
    // A non-null pair (id, count) opens FeedbackImageViewer for that item and its number of
    // images. Setting it back to null closes the viewer.
    val viewer = remember { mutableStateOf<Pair<Int, Int>?>(null) }
    var viewerImage by viewer

    // A change to any key cancels the run in progress and starts a new one. The error is cleared
    // first so that a stale message does not cover the new result. Pending entries are reloaded on
    // every run, not only on success.
    LaunchedEffect(reload, isAdmin, status) {
        err = null
        pending = withContext(Dispatchers.IO) { loadPendingFeedback(context) }
        withContext(Dispatchers.IO) { fetchFeed(context, isAdmin, status) }
            .onSuccess { list ->
                items = list
                // If nothing is unread, the mark-seen call and the badge callback are skipped.
                val unread = list.filter { it.unread }
                if (unread.isNotEmpty()) {
                    // Runs before onBadge, so the badge is recounted only after the items are
                    // marked as seen.
                    withContext(Dispatchers.IO) { markFeedbackSeen(unread, context) }
                    onBadge()  // odśwież odznakę
                }
            }
            .onFailure { err = it.message ?: it.toString() }
        // Reached after both success and failure, so the pull indicator always stops once a run
        // completes.
        refreshing = false
    }

    Column(
        modifier = modifier.fillMaxSize(),
    ) {
        // Przycisk zgłoszenia i filtr otwarte/zamknięte (dla admina)
        Column(
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            FilledTonalButton(
                onClick = { formOpen = true },
                modifier = Modifier.fillMaxWidth(),
            ) {
                Icon(Icons.Default.Feedback, null)
                Spacer(Modifier.width(8.dp))
                Text("Zgłoś problem lub pomysł")
            }
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                if (isAdmin) {
                    FilterChip(
                        selected = status == "open",
                        onClick = { status = "open" },
                        label = { Text("Otwarte") },
                    )
                    FilterChip(
                        selected = status == "closed",
                        onClick = { status = "closed" },
                        label = { Text("Zamknięte") },
                    )
                }
            }
        }
        // A pull sets refreshing and bumps reload. Bumping reload restarts the effect, which
        // clears refreshing when it finishes.
        androidx.compose.material3.pulltorefresh.PullToRefreshBox(
            isRefreshing = refreshing,
            onRefresh = { refreshing = true; reload++ },
            modifier = Modifier.fillMaxWidth().weight(1f),
        ) {
        LazyColumn(
            Modifier.fillMaxSize(),
            contentPadding = PaddingValues(start = 16.dp, top = 0.dp, end = 16.dp, bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // Oczekujące wpisy na samej górze listy
            items(pending.size, key = { "p" + pending[it].optString("client_id") }) { i ->
                FeedbackCardItem(pending)(this, i)
            }

            // Copied to a local val so the null and empty checks below can smart-cast it.
            val list = items
            // Order matters. An error wins even if an older list is still held. Null means no load
            // has succeeded yet. The empty message appears only when there are no pending entries
            // either.
            when {
                err != null -> item {
                    Text("Nie udało się pobrać: $err", color = MaterialTheme.colorScheme.error)
                }
                list == null -> item(content = FeedbackSingletons.progressItem)
                list.isEmpty() && pending.isEmpty() -> item {
                    Text(
                        if (status == "open")
                            "Brak otwartych zgłoszeń. Coś nie działa albo masz pomysł? " +
                            "Daj znać – zgłoszenie trafi do autora razem z wersją aplikacji " +
                            "i modelem telefonu."
                        else
                            "Nic tu nie ma.",
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                else -> items(list.size, key = { list[it].id }) { i ->
                    FeedbackItemContent(list, prefs, scope, context, all, viewer, reloadState)(this, i)
                }
            }
        }
    }
    }

    // After a send, reload is bumped so the new entry is fetched.
    if (formOpen) {
        FeedbackDialog(
            screen = screen,
            onDismiss = { formOpen = false },
            onSent = {
                formOpen = false
                reload++  // pokaż dopisany wpis
            },
        )
    }

    // Pełnoekranowy podgląd zdjęcia zgłoszenia
    viewerImage?.let { (id, n) ->
        FeedbackImageViewer(
            id = id,
            total = n,
            onClose = { viewerImage = null },
        )
    }
}

/**
 * Property names copy the JSON keys of a comment object.
 */
data class FbComment(
    val id: Int,
    val created_at: String,
    val body: String?,
    val has_image: Boolean,
    val user_id: Int,
)

/**
 * Failures from the network call and from JSON parsing (for example a missing "items" array) are
 * returned as Result.failure instead of being thrown.
 */
internal fun fetchFeed(
    context: android.content.Context,
    isAdmin: Boolean,
    status: String,
): Result<List<FeedbackItem>> = runCatching {
    val c = Server.client(context)
    /**
     * Only admins send a status parameter. Non-admins get the server's default feed.
     */
    val query =
        if (isAdmin) "api_feedback.php?status=" + java.net.URLEncoder.encode(status, "UTF-8")
        else "api_feedback.php"
    // Admin i widok zamkniętych zawsze z sieci; zwykły user przez netCached.
    val json =
        if (isAdmin || status != "open")
            /**
             * With cacheKey null, this path always goes to the network.
             */
            c.getJson(query, cacheKey = null)
        else
            c.netCached("api_feedback.php", "api_feedback.php", "comments", forceNet = false).second
    val arr = json.getJSONArray("items")
    List(arr.length()) { i ->
        val o = arr.getJSONObject(i)
        // A missing comment_list becomes an empty array, so the item has no comments.
        val rawComments = o.optJSONArray("comment_list") ?: JSONArray()
        // has_image is read as a count. A value of 3 gives hasImage true and imageCount 3, while 0
        // or a missing value gives false and 0.
        FeedbackItem(
            id = o.getInt("id"),
            kind = o.optString("kind", "bug"),
            area = o.optString("area"),
            title = o.optString("title"),
            body = o.optString("body"),
            status = o.optString("status", "open"),
            reply = o.optString("reply"),
            repliedAt = o.optString("replied_at"),
            source = o.optString("source"),
            appVersion = o.optString("app_version"),
            device = o.optString("device"),
            createdAt = o.optString("created_at", ""),
            // has_image to liczba zdjęć zgłoszenia
            hasImage = o.optInt("has_image", 0) > 0,
            imageCount = o.optInt("has_image", 0),
            unread = o.optInt("unread", 0) == 1,
            userName = o.optString("user_name"),
            comments = List(rawComments.length()) { j ->
                val c = rawComments.getJSONObject(j)
                FbComment(
                    id = c.getInt("id"),
                    created_at = c.optString("created_at", ""),
                    body = c.optString("body").ifBlank { null },
                    has_image = c.optInt("has_image", 0) == 1,
                    user_id = c.optInt("user_id", 0),
                )
            },
        )
    }
}
