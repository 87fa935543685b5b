/*
 * Shows an archive screen with a pull-to-refresh list of archived trips grouped by start month
 * and, for admins, archived user accounts. One LaunchedEffect keyed on a reload counter loads
 * sessions, and for admins users too, on the IO dispatcher, then writes the results into
 * remembered state. The LazyColumn reads that state to build section headers, per-month headers
 * and rows. Trip rows get the trips MutableState itself, so writes through it recompose this list.
 */
package pl.solrerio.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.addPathNodes
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Uses the standalone month pattern so the label reads as a bare month name; it is also the
 * grouping key for trips.
 */
private val ARCHIVE_MONTH_FMT = java.time.format.DateTimeFormatter.ofPattern("LLLL yyyy", PL)
internal val ARCHIVE_DAY_FMT = java.time.format.DateTimeFormatter.ofPattern("EEE d.MM.yyyy, HH:mm", PL)
/**
 * Read once at class load, so a later change to the device time zone does not move trips between
 * months.
 */
internal val ARCHIVE_ZONE: java.time.ZoneId = java.time.ZoneId.systemDefault()

/**
 * Built once on first access and reused by every caller.
 */
val ArchiveIcon: ImageVector by lazy {
    ImageVector.Builder(
        name = "archive",
        defaultWidth = 24.dp,
        defaultHeight = 24.dp,
        viewportWidth = 24f,
        viewportHeight = 24f,
    ).apply {
        addPath(
            pathData = addPathNodes("M20.54 5.23l-1.39-1.68C18.88 3.21 18.47 3 18 3H6c-.47 0-.88.21-1.16.55L3.46 5.23C3.17 5.57 3 6.02 3 6.5V19c0 1.1.9 2 2 2h14c1.1 0 2-.9 2-2V6.5c0-.48-.17-.93-.46-1.27zM12 17.5L6.5 12H10v-2h4v2h3.5L12 17.5zM5.12 5l.81-1h12l.94 1H5.12z"),
            fill = SolidColor(Color.Black),
        )
    }.build()
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ArchiveScreen(
    modifier: Modifier,
    isAdmin: Boolean,
    onOpenTrip: (String) -> Unit,
    onUsers: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Kept as a MutableState object, not only a delegate, so it can be passed to TripItem. null
    // means "not loaded yet", which is different from an empty archive.
    val tripsDelegate = remember { mutableStateOf<List<RemoteSession>?>(null) }
    var trips by tripsDelegate
    var users by remember { mutableStateOf<List<AdminUser>>(emptyList()) }
    var error by remember { mutableStateOf<String?>(null) }
    // Incremented by pull-to-refresh; as the LaunchedEffect key, each change cancels any running
    // load and starts a new one.
    var reloadCount by remember { mutableIntStateOf(0) }
    var refreshing by remember { mutableStateOf(false) }

    // Runs on first composition and again on every reloadCount change; refreshing stays true until
    // this block reaches its end.
    LaunchedEffect(reloadCount) {
        withContext(Dispatchers.IO) { loadSessions(context) }
            .onSuccess { trips = it; error = null }
            .onFailure { error = it.message ?: it.javaClass.simpleName; if (trips == null) trips = emptyList() }
        if (isAdmin) {
            withContext(Dispatchers.IO) { loadAdminUsers(context) }
                .onSuccess { users = it.filter { u -> u.archivedAt != null } }
        }
        refreshing = false
    }

    // Copied into local vals because delegated vars cannot be smart-cast inside the list lambdas
    // below.
    val list: List<RemoteSession>? = trips
    val isRefreshing: Boolean = refreshing

    PullToRefreshBox(
        isRefreshing = isRefreshing,
        onRefresh = {
            refreshing = true
            reloadCount++
        },
        modifier = modifier.fillMaxSize(),
    ) {
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            item(key = "intro") {
                archiveDescription()
            }
            error?.let { err ->
                item(key = "err") {
                    Text(
                        "Nie udało się pobrać archiwum: $err",
                        color = MaterialTheme.colorScheme.error,
                    )
                }
            }

            stickyHeader(key = "h-trips") {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(MaterialTheme.colorScheme.surface)
                        .padding(vertical = 4.dp),
                ) {
                    Text(
                        "Przejazdy",
                        style = MaterialTheme.typography.titleMedium,
                        fontWeight = FontWeight.SemiBold,
                    )
                    // null shows a loading note, an empty list shows "none", and otherwise a
                    // count, total distance and an explanation are shown.
                    val subtitle: String =
                        if (list == null) {
                            "wczytuję…"
                        } else if (list.isEmpty()) {
                            "brak przejazdów w archiwum"
                        } else {
                            val n: Int = list.size
                            // Trips without a distance add zero. For example, distances 1200.0,
                            // null and 800.0 sum to 2000.0, which is passed to fmtKm.
                            val sum: Double = list.sumOf { it.distanceM ?: 0.0 }
                            plTrips(n) + " · " + fmtKm(sum) +
                                " · ukryte na liście, ale dalej liczą się w kilometrówce " +
                                "(żeby wypadł z rozliczenia – oznacz jako prywatny)"
                        }
                    Text(
                        subtitle,
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }

            // The loading row exists only while trips is still null; after a first failure it
            // becomes an empty list, so the row goes away.
            if (list == null) {
                item(key = "load") {
                    archiveLoadingIndicator()
                }
            }

            // Przejazdy grupowane po miesiącu rozpoczęcia, w kolejności z listy.
            val byMonth = (list ?: emptyList()).groupBy { s: RemoteSession ->
                ARCHIVE_MONTH_FMT.format(java.time.Instant.ofEpochMilli(s.startedAt).atZone(ARCHIVE_ZONE))
            }
            // groupBy keeps the order in which each month first appears, so month labels are
            // unique and each header key "m-<label>" is distinct.
            for ((monthLabel, items) in byMonth) {
                stickyHeader(key = "m-$monthLabel") {
                    val heading: String =
                        monthLabel.replaceFirstChar { it.titlecase(PL) } +
                            " · ${items.size} · ${fmtKm(items.sumOf { s -> s.distanceM ?: 0.0 })}"
                    Text(
                        heading,
                        color = MaterialTheme.colorScheme.primary,
                        style = MaterialTheme.typography.labelLarge,
                        modifier = Modifier
                            .fillMaxWidth()
                            .background(MaterialTheme.colorScheme.surface)
                            .padding(vertical = 4.dp),
                    )
                }
                // Trip ids serve as LazyColumn keys, and Compose rejects duplicate keys, so the
                // ids must be unique across the list.
                items(items, key = { it.id }) { session ->
                    TripItem(session, onOpenTrip, scope, context, tripsDelegate)
                }
            }

            if (isAdmin) {
                stickyHeader(key = "h-users") {
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .background(MaterialTheme.colorScheme.surface)
                            .padding(top = 8.dp, bottom = 4.dp),
                    ) {
                        Text(
                            "Konta",
                            style = MaterialTheme.typography.titleMedium,
                            fontWeight = FontWeight.SemiBold,
                        )
                        val subtitle =
                            if (users.isEmpty()) "brak kont w archiwum"
                            else "usunięte konta – ich przejazdy i kilometrówka zostają 5 lat do wglądu, potem znikają"
                        Text(
                            subtitle,
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                }
                val userList: List<AdminUser> = users
                // The "u" prefix keeps user keys apart from trip ids and from the fixed string
                // keys used in the same LazyColumn.
                items(userList, key = { "u${it.id}" }) { user ->
                    UserItem(user, onUsers)
                }
                // The shortcut to the users screen appears only when at least one archived account
                // was loaded.
                if (users.isNotEmpty()) {
                    item(key = "go-users") {
                        TextButton(onClick = onUsers) {
                            archiveAdminHintLabel()
                        }
                    }
                }
            }
        }
    }
}
