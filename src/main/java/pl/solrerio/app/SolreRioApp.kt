/*
 * Defines the root composable: it holds the current screen and the opened trip, and turns one-shot
 * signals from the activity into navigation or dialogs. OnFlag consumes each Boolean signal by
 * opening its target and resetting the flag. openMarker routes to Tasks and passes its id on
 * through openTask. Each resumeTick change triggers the account refresh, re-reads the dashboard
 * preference and refetches the feedback badge. ScreenContent maps each Screen to its content.
 * MoreScreen lists the non-tab screens and settings. SolreRioTheme picks colors from sun mode,
 * wallpaper, the account scheme or the palette.
 */
package pl.solrerio.app

import android.os.Build
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreHoriz
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Button
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.dynamicDarkColorScheme
import androidx.compose.material3.dynamicLightColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Korzeń interfejsu: motyw, belka z nazwą ekranu i kapsułą statusu, pasek nagrywania, dolny pasek
 * zakładek, bieżący ekran oraz okna otwierane sygnałami z MainActivity. Każdy sygnał otwiera swój
 * cel raz i wraca do wartości spoczynkowej.
 *
 * Nowy ekran: wpis w [Screen] (z ikoną, jeśli ma być zakładką) i gałąź w [ScreenContent].
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SolreRioApp(
    pendingInvite: MutableState<Invite?>,
    resumeTick: Int,
    forceUpdate: MutableState<Boolean>,
    openMarker: MutableState<String?>,
    openPlaces: MutableState<Boolean>,
    openFeedback: MutableState<Boolean>,
    openMileage: MutableState<Boolean>,
) {
    val ctx = LocalContext.current
    // rememberSaveable keeps the screen across configuration changes and process recreation.
    // Screen is an enum, so it can be saved as is.
    var screen by rememberSaveable { mutableStateOf(Screen.Trips) }
    // przejazd otwarty z listy albo z archiwum (szczegóły); wstecz wraca do ekranu, z którego go otwarto
    var trip by rememberSaveable { mutableStateOf<String?>(null) }
    var joining by remember { mutableStateOf(false) }
    var documenting by remember { mutableStateOf(false) }
    // clientId zadania z powiadomienia; ekran Zadań otwiera to zadanie i zeruje wartość
    val openTask = remember { mutableStateOf<String?>(null) }
    // odznaka na „Więcej": nieprzeczytane odpowiedzi na zgłoszenia; ekran zgłoszeń prosi o odświeżenie
    var badgeTick by remember { mutableIntStateOf(0) }
    var feedbackBadge by remember { mutableIntStateOf(0) }
    // Refetched on each resume and whenever a screen calls onBadge, which bumps badgeTick. Any
    // failure shows no badge, because the count defaults to 0. The count is the first element of
    // the returned pair.
    LaunchedEffect(resumeTick, badgeTick) {
        feedbackBadge = withContext(Dispatchers.IO) { runCatching { Feedback.badge(ctx).first }.getOrDefault(0) }
    }

    OnFlag(openPlaces) { screen = Screen.Places }
    OnFlag(openMileage) { screen = Screen.Mileage }
    OnFlag(openFeedback) { screen = Screen.Feedback }
    // PlanOpen.day zostaje dla ekranu planu
    OnFlag(PlanOpen.req) { screen = Screen.Plan }
    LaunchedEffect(openMarker.value) {
        // openMarker is reset to null after routing, so a later arrival of the same id changes the
        // key again and is not missed.
        openMarker.value?.let { screen = Screen.Tasks; openTask.value = it; openMarker.value = null }
    }
    // Powiadomienie o nowej wersji (show_update): sprawdzenie i okno aktualizacji.
    var update by remember { mutableStateOf<AppUpdate?>(null) }
    LaunchedEffect(forceUpdate.value) {
        // A failed check yields null, so no dialog is shown. The flag is reset either way, so each
        // request runs the check once.
        if (forceUpdate.value) { update = withContext(Dispatchers.IO) { updateCheckCoroutine(ctx) }.getOrNull(); forceUpdate.value = false }
    }
    var dashboard by remember { mutableStateOf(Prefs(ctx).dashboard) }
    // The dashboard preference is also written by the MoreScreen switch. It is re-read here on
    // every screen change and resume, so the card follows the stored value.
    LaunchedEffect(screen, resumeTick) { dashboard = Prefs(ctx).dashboard }
    var egg by remember { mutableStateOf(false) }
    val haptic = LocalHapticFeedback.current
    // The long-press loop is started once by pointerInput(Unit). rememberUpdatedState gives it the
    // latest lambda without restarting the loop.
    val eggAct = rememberUpdatedState({ egg = true })

    // Po każdym powrocie do aplikacji: dane konta (nazwa, rola, schemat kolorów) i auta z serwera.
    LaunchedEffect(resumeTick) {
        // Runs on IO each time resumeTick changes, and only when a token is stored.
        if (Prefs(ctx).token.isNotBlank()) withContext(Dispatchers.IO) { remoteRefresh(ctx) }
    }
    // Zdarzenia zespołów przy każdej zmianie na serwerze (long-poll), póki aplikacja jest otwarta.
    LaunchedEffect(Unit) { teamEventsPoll(Prefs(ctx), ctx) }

    // Z podstrony wstecz do „Więcej", z innej zakładki do pierwszej.
    BackHandler(screen != Screen.Trips) { screen = if (screen.tab) Screen.Trips else Screen.More }
    // Registered after the screen handler, so when both are enabled this one handles back first.
    // It only closes the trip and leaves the screen as it was.
    BackHandler(trip != null) { trip = null }

    SolreRioTheme {
        StatusWatchers()
        PulseLoop(ctx)
        SunMode.Watcher()
        Scaffold(
            topBar = {
                TopAppBar(title = { Text(screen.title) }, actions = {
                    // 📷 – dokumentacja na miejscu (obiekt z pozycji albo wybór).
                    IconButton(onClick = { documenting = true }) { Ic(R.drawable.ic_camera, 22.dp, contentDescription = "Dokumentacja") }
                    StatusPill()
                })
            },
            bottomBar = {
                NavigationBar {
                    // Only screens with an icon become tabs, in enum declaration order. Tapping a
                    // tab also closes any open trip. Only the More tab gets the long-press loop
                    // and the feedback badge.
                    Screen.entries.filter { it.tab }.forEach { s ->
                        NavigationBarItem(
                            modifier = if (s == Screen.More) Modifier.pointerInput(Unit) { while (true) moreTabLongPress(haptic, eggAct) } else Modifier,
                            selected = screen == s,
                            onClick = { screen = s; trip = null },
                            icon = {
                                BadgedBox(badge = { if (s == Screen.More && feedbackBadge > 0) Badge { Text("$feedbackBadge") } }) { Ic(s.icon!!, 24.dp) }
                            },
                            label = { FitText(s.title) },
                        )
                    }
                }
            },
        ) { pad ->
            Column(Modifier.padding(pad).fillMaxSize()) {
                RecStrip()
                // Copied to a local so the null check can smart-cast; trip is a delegated
                // property.
                val t = trip
                // An open trip replaces both the dashboard card and the screen content.
                if (t != null) DetailScreen(t, Modifier.weight(1f))
                else {
                    // onHide changes only local state. The effect above reads Prefs again on the
                    // next screen change or resume.
                    if (screen == Screen.Trips && dashboard) DashboardCard({ screen = it }, onHide = { dashboard = false })
                    // Each lambda writes state owned here, so child screens can navigate, open the
                    // join dialog, open a trip or ask for a badge refresh.
                    ScreenContent(screen, { screen = it }, { joining = true }, { trip = it }, openTask, feedbackBadge, { badgeTick++ }, Modifier.weight(1f))
                }
            }
        }
        StatusSheetHost()
        // An invite from the activity and a manual join both open JoinDialog, with the invite and
        // with null. Each path clears only its own trigger, on dismiss as on join.
        pendingInvite.value?.let { inv ->
            JoinDialog(inv, onDismiss = { pendingInvite.value = null }, onJoined = { pendingInvite.value = null })
        }
        if (documenting) DocumentationFlow(null) { documenting = false }
        if (joining) JoinDialog(null, onDismiss = { joining = false }, onJoined = { joining = false })
        // VisitAsk.pending is shared state outside this composable. Dismissing the dialog clears
        // it, which removes the dialog.
        VisitAsk.pending.value?.let { req -> VisitAskDialog(req) { VisitAsk.pending.value = null } }
        update?.let { UpdateDialog(it) { update = null } }
        if (egg) EggOverlay { egg = false }
    }
}

/** Sygnał z MainActivity: gdy ustawiony, [open] i wyzerowanie. */
@Composable
private fun OnFlag(flag: MutableState<Boolean>, open: () -> Unit) {
    // Keyed on the flag value. Setting it to true runs open once and resets it to false. The reset
    // runs the effect again, which then does nothing.
    LaunchedEffect(flag.value) { if (flag.value) { open(); flag.value = false } }
}

/** Treść ekranu. Ekrany, których część jeszcze nie jest w budowie, nie mają tu gałęzi. */
@Composable
private fun ScreenContent(
    screen: Screen, go: (Screen) -> Unit, join: () -> Unit, openTrip: (String) -> Unit, openTask: MutableState<String?>,
    badge: Int, onBadge: () -> Unit, modifier: Modifier,
) {
    val ctx = LocalContext.current
    when (screen) {
        Screen.Trips -> TripsScreen(modifier, openTrip, join)
        // The admin flag is read from Prefs on each recomposition. The trailing callback leads to
        // the Users screen.
        Screen.Archive -> ArchiveScreen(modifier, Prefs(ctx).isAdmin, openTrip) { go(Screen.Users) }
        Screen.Import -> Column(modifier.verticalScroll(rememberScrollState()).padding(16.dp)) { ImportContent() }
        Screen.Places -> PlacesScreen(modifier)
        Screen.Plan -> PlanScreen(modifier)
        Screen.Tasks -> {
            // The task list's callback does nothing here. A task from a notification is shown
            // through TaskFromNotification, which clears openTask when it closes.
            TasksScreen(modifier) { _, _ -> }
            openTask.value?.let { id -> TaskFromNotification(id) { openTask.value = null } }
        }
        Screen.More -> MoreScreen(go, join, badge, modifier)
        Screen.Log -> EventLogScreen(modifier)
        Screen.Notes -> NotesScreen(modifier)
        Screen.Feedback -> FeedbackScreen(modifier, screen, onBadge)
        Screen.Duties -> DutiesScreen(modifier)
        Screen.Trash -> TrashScreen(modifier)
        Screen.Privacy -> Column(modifier.verticalScroll(rememberScrollState()).padding(16.dp)) {
            // Once the account is gone, the app returns to the Trips screen.
            PrivacyContent(onAccountGone = { go(Screen.Trips) })
        }
        Screen.Mileage -> MileageScreen(modifier)
        Screen.Vehicles -> Column(modifier.verticalScroll(rememberScrollState()).padding(16.dp)) { VehiclesEditor() }
        Screen.Camera -> Column(modifier.verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)) { CameraContent() }
        Screen.Users -> UsersScreen(modifier)
        Screen.Teams -> TeamHub(modifier)
        Screen.Server -> ServerTab(modifier)
        else -> Box(modifier)
    }
}

/** „Więcej": podstrony, dołączenie telefonu do konta i blokada aplikacji. */
@Composable
private fun MoreScreen(go: (Screen) -> Unit, join: () -> Unit, badge: Int, modifier: Modifier) {
    val ctx = LocalContext.current
    val prefs = remember { Prefs(ctx) }
    // Rola czytana na nowo po dołączeniu i po usunięciu konta.
    val admin = remember(UiState.linkTick) { prefs.isAdmin }
    var lock by remember { mutableStateOf(prefs.biometricLock) }
    var changelog by remember { mutableStateOf(false) }
    if (changelog) ChangelogDialog(onDismiss = { changelog = false })
    var dashboard by remember { mutableStateOf(prefs.dashboard) }
    var update by remember { mutableStateOf<AppUpdate?>(null) }
    var snake by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    Column(
        modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Użytkownicy tylko dla administratora.
        Screen.entries.filter { !it.tab && (it != Screen.Users || admin) }.forEach { s ->
            OutlinedButton(onClick = { go(s) }, modifier = Modifier.fillMaxWidth()) {
                Text(s.title)
                // Repeats here the unread count that the More tab shows as a badge.
                if (s == Screen.Feedback && badge > 0) Badge(Modifier.padding(start = 8.dp)) { Text("$badge") }
            }
        }
        OutlinedButton(onClick = { changelog = true }, modifier = Modifier.fillMaxWidth()) { aboutChangelogLabel() }
        Button(onClick = join, modifier = Modifier.fillMaxWidth()) { ComposableSingletonsJoin.joinFromInviteText() }
        SchemeChooser()
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Pokazuj na ekranie startowym kartę Pulpitu", Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium)
            Switch(checked = dashboard, onCheckedChange = { dashboard = it; prefs.dashboard = it })
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Zablokuj aplikację odciskiem palca/PIN urządzenia przy otwarciu", Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium)
            // The switch can always be turned off. Turning it on needs AppLock.available: when
            // that returns false and the lock is off, the switch is disabled.
            Switch(checked = lock, onCheckedChange = { lock = it; prefs.biometricLock = it }, enabled = lock || AppLock.available(ctx))
        }
        StormStatusRow()
        OutlinedButton(onClick = {
            scope.launch {
                // A failed check shows a Toast and returns from the launch, leaving update
                // unchanged. A success with null means no newer version.
                update = withContext(Dispatchers.IO) { updateCheckCoroutine(ctx) }.getOrElse {
                    Toast.makeText(ctx, "Nie udało się: ${it.message}", Toast.LENGTH_LONG).show(); return@launch
                }
                if (update == null) Toast.makeText(ctx, "Masz najnowszą wersję ${Updater.currentName(ctx)}", Toast.LENGTH_LONG).show()
            }
        }, modifier = Modifier.fillMaxWidth(), content = MoreComposableSingletons.checkUpdateButtonText)
        OutlinedButton(onClick = { snake = true }, modifier = Modifier.fillMaxWidth()) { Text("Wąż") }
    }
    update?.let { UpdateDialog(it) { update = null } }
    if (snake) SnakeDialog { snake = false }
}

/**
 * Motyw: jasny/ciemny wg Prefs.theme ("light", "dark", inaczej systemowy), tryb słońca (jasny,
 * czarne na białym), kolory tapety albo schemat konta / palety (Schemes), krój z Prefs.font.
 */
@Composable
private fun SolreRioTheme(content: @Composable () -> Unit) {
    val ctx = LocalContext.current
    val prefs = remember { Prefs(ctx) }
    // stan wczytywany z Prefs przy pierwszym rysowaniu
    if (UiState.sunMode == null) UiState.sunMode = prefs.sunMode
    // Each UiState field is loaded from Prefs only while it is unset, so later in-app changes
    // survive recomposition.
    if (UiState.wallpaperColors == null) UiState.wallpaperColors = prefs.wallpaperColors
    // A separate schemeSet flag is needed because a null scheme is a valid result meaning no
    // scheme, so null cannot mark it as not yet loaded.
    if (!UiState.schemeSet) { UiState.scheme = AccountScheme.parse(prefs.schemeJson); UiState.schemeSet = true }
    val sun = UiState.sunMode == true
    // Sun mode forces light. Otherwise "dark" and "light" override the system setting, and any
    // other value follows it.
    val dark = !sun && when (prefs.theme) { "dark" -> true; "light" -> false; else -> isSystemInDarkTheme() }
    // The account scheme wins. Without one, a non-blank palette supplies its defaults; otherwise
    // scheme is null and the plain Material scheme is used.
    val scheme = UiState.scheme ?: prefs.palette.takeIf { it.isNotBlank() }?.let { Schemes.defaults(it) }
    // Checked in order: sun mode beats wallpaper colors, which beat the scheme. Below API 31 the
    // scheme branch applies even when wallpaper colors are switched on.
    val colors: ColorScheme = when {
        sun -> lightColorScheme(background = Color.White, surface = Color.White, onBackground = Color.Black,
            onSurface = Color.Black, onSurfaceVariant = Color.Black)
        UiState.wallpaperColors == true && Build.VERSION.SDK_INT >= 31 ->
            if (dark) dynamicDarkColorScheme(ctx) else dynamicLightColorScheme(ctx)
        else -> (if (dark) darkColorScheme() else lightColorScheme()).let { b -> scheme?.let { Schemes.colorScheme(b, it, dark) } ?: b }
    }
    // Keyed on the font preference, so the family is rebuilt only when that value changes.
    val font = remember(prefs.font) { fontFamilyFor(prefs.font) }
    MaterialTheme(colorScheme = colors, typography = Typography().withFont(font), content = content)
}

/**
 * Copies the default typography, replacing only the font family in all fifteen styles. Sizes,
 * weights and spacing stay at their defaults.
 */
private fun Typography.withFont(f: FontFamily) = Typography(
    displayLarge = displayLarge.copy(fontFamily = f), displayMedium = displayMedium.copy(fontFamily = f),
    displaySmall = displaySmall.copy(fontFamily = f), headlineLarge = headlineLarge.copy(fontFamily = f),
    headlineMedium = headlineMedium.copy(fontFamily = f), headlineSmall = headlineSmall.copy(fontFamily = f),
    titleLarge = titleLarge.copy(fontFamily = f), titleMedium = titleMedium.copy(fontFamily = f),
    titleSmall = titleSmall.copy(fontFamily = f), bodyLarge = bodyLarge.copy(fontFamily = f),
    bodyMedium = bodyMedium.copy(fontFamily = f), bodySmall = bodySmall.copy(fontFamily = f),
    labelLarge = labelLarge.copy(fontFamily = f), labelMedium = labelMedium.copy(fontFamily = f),
    labelSmall = labelSmall.copy(fontFamily = f),
)
