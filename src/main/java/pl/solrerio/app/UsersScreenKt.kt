package pl.solrerio.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Both opt-ins are needed because PullToRefreshBox and FlowRow, used below, are marked
 * experimental in their libraries.
 */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalLayoutApi::class)
@Composable
fun UsersScreen(modifier: Modifier) {
    // The context is read once per composition and passed to every fetch and action helper below.
    val ctx = LocalContext.current
    // This scope is tied to this composable's place in the composition, so work launched through
    // it by the dialog and card actions is cancelled when UsersScreen leaves the composition.
    val scope = rememberCoroutineScope()

    // Null means the account list has not arrived yet, which the screen treats differently from an
    // empty list: null shows the loading view, and empty shows the "no accounts" text.
    var users by remember { mutableStateOf<List<AdminUser>?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    /** Odswiezenie danych: zmieniasz liczbe, by wymusic ponowne pobranie. */
    val refreshKeyState = remember { mutableIntStateOf(0) }
    // The delegated var gives short reads and increments, while refreshKeyState itself is handed
    // to the action helpers, so they receive the live state object rather than a copied integer.
    var refreshKey by refreshKeyState
    /** Trwa odswiezanie (pociagniecie listy). */
    var refreshing by remember { mutableStateOf(false) }
    /** Pokazuje okno „nowa osoba”; po zapisie pokazujemy zaproszenie. */
    var showNewUser by remember { mutableStateOf(false) }
    /** Świeże zaproszenie — pokazywane w osobnym oknie. */
    var createdInvite by remember { mutableStateOf<InviteInfo?>(null) }
    /** Zmiana nazwy — osobny mały dialog z polem. */
    var renamingUser by remember { mutableStateOf<AdminUser?>(null) }
    /** Usuwanie konta — potwierdzenie w oknie, potem archiwum (dostep + kilometrowka). */
    var deletingUser by remember { mutableStateOf<AdminUser?>(null) }
    /** Przekazanie rzeczy konta innej osobie — osobny dialog. */
    var transferUser by remember { mutableStateOf<AdminUser?>(null) }
    /** Trwale usunac konto (nie da sie cofnac) — potwierdzenie w oknie. */
    var purgeUser by remember { mutableStateOf<AdminUser?>(null) }
    /** Lista zespołów (zakładka „Zespoły”). */
    var teams by remember { mutableStateOf<List<AdminTeam>?>(null) }
    // Holds one of "users", "teams" or "server", as set by the three chips, with "users" as the
    // value from the default lambda given to rememberKept under the key users_tab.
    var section by rememberKept("users_tab") { "users" }
    var conflictRetry by remember { mutableStateOf<String?>(null) }
    /** Wyszukiwarka kont (imię albo identyfikator) + sortowanie (imię / identyfikator). */
    var search by remember { mutableStateOf("") }
    // Only "id" switches to ID order, so any other stored value falls back to sorting by name.
    var sortMode by rememberKept("users_sort") { "name" } // name | id
    /** Skok do konta — przewijamy listę do niego. */
    var jumpTo by remember { mutableStateOf<Int?>(null) }
    // This list state is shared between the LazyColumn and the jump effect below, which scrolls
    // it.
    val listState = rememberLazyListState()

    /** Pobieranie listy kont i zespołów; ponawiane przy każdej zmianie refreshKey. */
    LaunchedEffect(refreshKey) {
        // A failed account fetch only sets error and keeps the previous users value, so a reload
        // that fails after an earlier success still has the old list in memory, although the error
        // branch below hides it.
        val r = withContext(Dispatchers.IO) { runCatching { usersScreenFetchUsers(ctx) } }
        r.onSuccess { fresh -> users = fresh; error = null }
            .onFailure { error = it.message ?: it.toString() }
        // Zespoly dociagamy po liscie.
        withContext(Dispatchers.IO) { runCatching { usersScreenFetchTeams(ctx) } }
            .onSuccess { teams = it }
        // This runs after both fetches whatever their outcome, which ends the pull-to-refresh
        // spinner started in onRefresh. Because LaunchedEffect restarts on every refreshKey
        // change, only the latest run reaches this line.
        refreshing = false
    }

    // Closing the dialog and opening the invite window happen in the same callback, so the two
    // dialogs are never shown together.
    if (showNewUser) {
        NewUserDialog(
            onDismiss = { showNewUser = false },
            onInvite = { invite ->
                showNewUser = false
                createdInvite = invite
                refreshKey++   // dociagnij nowo dodana osobe do listy
            }
        )
    }
    // Invites can also come from a UserCard through onInvite; that path shows the invite without
    // bumping refreshKey.
    createdInvite?.let { invite ->
        InviteDialog(info = invite, onDismiss = { createdInvite = null })
    }
    // Usuniecie konta: potwierdzenie w oknie. Osobiste dane (przejazdy +
    // kilometrowka) trafiaja do archiwum; lokacje, obiekty i zadania mozna
    // komus przekazac — do wyboru wszyscy poza usuwanym, zawieszonymi
    // i zarchiwizowanymi.
    deletingUser?.let { user ->
        val candidates = (users ?: emptyList()).filter { u -> u.id != user.id && !u.disabled && u.archivedAt == null }
        // Keyed by user.id, so the choice resets whenever a different account is being deleted. It
        // defaults to the first candidate with owner set, or null ("Nikomu") if there is none. For
        // example, with candidates A and B where only B is an owner, B starts selected.
        val pick = remember(user.id) { mutableStateOf(candidates.firstOrNull { it.owner }?.id) }
        // The confirm button closes the dialog first and reads pick.value into to before starting
        // the work. The label switches between "transfer and archive" and plain "archive"
        // depending on whether a recipient is selected.
        AlertDialog(
            onDismissRequest = { deletingUser = null },
            confirmButton = {
                TextButton(onClick = {
                    deletingUser = null
                    val to = pick.value
                    var message = ""
                    usersScreenRun(scope, ctx, refreshKeyState,
                        { message = usersScreenTransferAction(to, ctx, user) },
                        { usersScreenShowArchived(ctx, message, user) })
                }) { Text(if (pick.value != null) "Przekaż i do archiwum" else "Do archiwum", color = MaterialTheme.colorScheme.error) }
            },
            dismissButton = { TextButton(onClick = { deletingUser = null }) { Text("Anuluj") } },
            title = { Text("Usunąć konto ${user.name}?") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text("Lokalizacje, obiekty i zadania tej osoby przekaż komuś. Przejazdy (${plTrips(user.sessions)}) i kilometrówka są osobiste – nie są przekazywane, tylko trafiają do archiwum na 5 lat (wgląd i eksport dla administratora), potem znikną same. Telefony zostaną wylogowane.", style = MaterialTheme.typography.bodySmall)
                    Text("Przekaż do:", style = MaterialTheme.typography.labelLarge)
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        FilterChip(selected = pick.value == null, onClick = { pick.value = null }, label = { Text("Nikomu") })
                        // Admins get a star after their name so they can be told apart among the
                        // recipients.
                        for (u in candidates) FilterChip(selected = pick.value == u.id, onClick = { pick.value = u.id }, label = { Text("${u.name}${if (u.isAdmin) " ★" else ""}") })
                    }
                }
            }
        )
    }
    // Przekazanie rzeczy konta innej osobie: ta sama lista kandydatow co przy usuwaniu.
    transferUser?.let { user ->
        val candidates = (users ?: emptyList()).filter { u -> u.id != user.id && !u.disabled && u.archivedAt == null }
        // The callback closes the dialog before starting the transfer, so a second confirm cannot
        // be sent from the same window.
        TransferDialog(user, candidates, { transferUser = null }) { toId, items, toName ->
            transferUser = null
            // As with deletion, the message is written by the transfer lambda and read by the
            // follow-up lambda that shows it.
            var message = ""
            usersScreenRun(scope, ctx, refreshKeyState,
                { message = usersScreenTransferItems(ctx, user, toId, items, toName) },
                { usersScreenShowMessage(ctx, message) })
        }
    }
    // Trwale usuniecie konta razem z archiwum — po potwierdzeniu.
    purgeUser?.let { user ->
        AlertDialog(
            onDismissRequest = { purgeUser = null },
            confirmButton = { TextButton(onClick = { purgeUser = null; usersScreenRun(scope, ctx, refreshKeyState, { usersScreenPurgeUser(ctx, user) }) }) { Text("Usuń") } },
            dismissButton = { TextButton(onClick = { purgeUser = null }) { Text("Anuluj") } },
            title = { Text("Trwale usunąć ${user.name}?") },
            text = { Text("Razem z przejazdami (${plTrips(user.sessions)}) i kilometrówką z archiwum. Tego nie da się cofnąć.") }
        )
    }
    // The rename dialog starts with the current name, and submitting closes it before the rename
    // runs.
    renamingUser?.let { user ->
        NameDialog(
            title = "Zmień nazwę konta",
            initial = user.name,
            onDismiss = { renamingUser = null },
            onSubmit = { newName ->
                renamingUser = null
                usersScreenRun(scope, ctx, refreshKeyState, { usersScreenRenameAction(ctx, user, newName) })
            }
        )
    }

    // Lista po wyszukiwaniu (imię albo ID, z „#” lub bez) i sortowaniu.
    val shownUsers = users?.let { list ->
        val query = search.trim().removePrefix("#")
        // Filtering happens after trim and after removing one leading "#". Names match as a
        // case-insensitive substring and IDs only as an exact string. For example, "#12" and " 12"
        // both become "12", which keeps the account with ID 12 and any name containing "12". A
        // blank query keeps everyone.
        var shown = list.filter { u ->
            query.isBlank() || u.name.contains(query, ignoreCase = true) || u.id.toString() == query
        }
        // Both sorts return new lists, so users itself is never reordered.
        shown = if (sortMode == "id") shown.sortedBy { it.id } else shown.sortedByPl { it.name }
        shown
    }

    // Skok do konta: przewin do niego, gdy lista juz zawiera cel
    // (dane moga jeszcze plynac). Wyszukiwarka moze go zaslaniac.
    LaunchedEffect(jumpTo, shownUsers) {
        // With no pending jump, the effect returns at once.
        val target = jumpTo ?: return@LaunchedEffect
        // A null list gives -1 too, so the jump stays pending until the data is loaded.
        val index = shownUsers?.indexOfFirst { it.id == target } ?: -1
        if (index >= 0) {
            // The index comes from shownUsers, the same list the LazyColumn renders, so it points
            // at the right row.
            listState.animateScrollToItem(index)
            // The jump is cleared only after a successful scroll. If the search hides the target,
            // jumpTo stays set and the scroll happens once the filter lets the account through.
            jumpTo = null
        }
    }

    Column(modifier = modifier.fillMaxSize()) {
        Column(
            Modifier.fillMaxWidth().padding(16.dp, 12.dp, 16.dp, 8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                FilterChip(selected = section == "users", onClick = { section = "users" }, label = { Text("Użytkownicy") })
                // The count appears only after teams are loaded. Before that, the chip shows just
                // the label.
                FilterChip(selected = section == "teams", onClick = { section = "teams" }, label = { Text("Zespoły${teams?.size?.let { " ($it)" } ?: ""}") })
                FilterChip(selected = section == "server", onClick = { section = "server" }, label = { Text("Serwer") })
            }
            if (section == "users") {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                    // weight(1f) lets the button fill the row beside the info dot.
                    Button(onClick = { showNewUser = true }, modifier = Modifier.weight(1f)) { Text("Zaproś") }
                    InfoDot("Każda osoba ma własne konto: widzi tylko swoje przejazdy, mapę i kilometrówkę. Zaproszenie jest jednorazowe i ważne 7 dni; drugi telefon tej samej osoby – „Zaproś” przy jej koncie. Dotknij konta, żeby je rozwinąć: urządzenia, zaproszenia, ustawienia, rola, zespoły i dostęp do kilometrówek.")
                }
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    OutlinedTextField(
                        value = search,
                        onValueChange = { search = it },
                        modifier = Modifier.weight(1f),
                        label = { Text("Szukaj (imię lub ID konta)") },
                        trailingIcon = if (search.isNotEmpty()) {
                            { TextButton(onClick = { search = "" }) { Text("Wyczyść") } }
                        } else null,
                        singleLine = true
                    )
                    // Tapping a sort chip changes sortMode, which recomputes shownUsers on the
                    // next composition.
                    FilterChip(selected = sortMode == "name", onClick = { sortMode = "name" }, label = { Text("Imię") })
                    FilterChip(selected = sortMode == "id", onClick = { sortMode = "id" }, label = { Text("ID") })
                }
            }
        }
        HorizontalDivider()

        PullToRefreshBox(
            isRefreshing = refreshing,
            onRefresh = { refreshing = true; refreshKey++ },
            modifier = Modifier.fillMaxWidth().weight(1f),
        ) {
        // The branches are checked in order, and the first match wins.
        when {
            // The error check comes before the loading and list branches, so a failed reload hides
            // any old list. The elvis is needed because a delegated var cannot be smart-cast after
            // the null check.
            section == "users" && error != null -> ErrorContent(error ?: "", onRetry = { refreshKey++ })
            // shownUsers is null only while users is null, that is, before the first successful
            // fetch.
            section == "users" && shownUsers == null -> LoadingContent()
            // Nulls are already handled above, so this branch is reached only for an empty
            // filtered list.
            section == "users" && shownUsers.isNullOrEmpty() -> Column(
                Modifier.fillMaxSize().padding(24.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // An empty users list means there are no accounts at all. Otherwise the search
                // filtered out every account.
                Text(
                    if (users.isNullOrEmpty()) "Brak kont. Dodaj pierwszą osobę."
                    else "Nikt nie pasuje do wyszukiwarki."
                )
            }
            section == "users" -> LazyColumn(
                state = listState,
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
                modifier = Modifier.fillMaxSize()
            ) {
                // Rows are keyed by account ID, so each card keeps its own state when sorting or
                // filtering reorders the list. Lazy lists require these keys to be unique.
                items(shownUsers.orEmpty(), key = { it.id }) { user ->
                    UserCard(
                        user,
                        onRefresh = { refreshKey++ },
                        onInvite = { createdInvite = it },
                        onRename = { renamingUser = user },
                        onDelete = { deletingUser = user },
                        onTransfer = { transferUser = user },
                        onPurge = { purgeUser = user }
                    )
                }
            }
            // The server tab ignores the users, error and loading state entirely.
            section == "server" -> ServerSection(scope, ctx)
            // Reached for the "teams" section while the teams list is still loading or was never
            // fetched.
            teams == null -> Column(
                Modifier.fillMaxSize().padding(24.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // A failed team fetch also ends up here, because the effect leaves teams null, and
                // the button simply triggers a full reload.
                Text("Zespoły nie są jeszcze wczytane.")
                TextButton(onClick = { refreshKey++ }) { Text("Odśwież") }
            }
            else -> Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp)) {
                // Selecting a team member switches to the users tab and clears the search, so the
                // target cannot be filtered out, then sets jumpTo so the jump effect scrolls to
                // that account. Team commands go to usersScreenAct together with the refresh state
                // and their own done callback.
                TeamsAdmin(teams, users, onSelect = { id ->
                        section = "users"
                        search = ""
                        jumpTo = id
                    }) { cmd, done -> usersScreenAct(scope, ctx, refreshKeyState, cmd, done) }
            }
        }
        }
    }
}
