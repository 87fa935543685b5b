/*
 * Hosts the whole Compose UI and turns launch and notification intents into state flags that
 * SolreRioApp reads. Intents from onCreate and onNewIntent both pass through handleIntent. It sets
 * the matching state holders, the shared PlanOpen and VisitAsk values, or a pending invite parsed
 * from a nomtra link. AppLock is driven from onCreate, onStart and onStop, and its locked flag
 * decides whether LockOverlay covers the screen. A splash overlay sits between the app and the
 * lock layer and is dismissed by its own callback.
 */
package pl.solrerio.app

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier

class MainActivity : ComponentActivity() {

    private val pendingInvite = mutableStateOf<Invite?>(null)
    private val resumeTick = mutableIntStateOf(0)   // zwiększany w onResume
    private val forceUpdate = mutableStateOf(false) // Intent z "show_update"
    private val openMarker = mutableStateOf<String?>(null)  // Intent z "marker_client_id"
    private val openPlaces = mutableStateOf(false)  // Intent z "open_places"
    private val openFeedback = mutableStateOf(false) // Intent z "open_feedback"
    private val openMileage = mutableStateOf(false) // Intent z "open_mileage"

    companion object { private var splashShown = false }  // zasłona startowa tylko raz na proces

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AppLock.onCreate(this)
        PvState.init(this)
        enableEdgeToEdge()
        handleIntent(intent)
        // Splash shows only on a fresh start: not after recreation with saved state, not if
        // already shown in this process, and not when the launch intent just produced an invite,
        // so handleIntent must run before this line.
        var showSplash = savedInstanceState == null && !splashShown && pendingInvite.value == null
        splashShown = true
        setContent {
            var splash by remember { mutableStateOf(showSplash) }
            Box(Modifier.fillMaxSize()) {
                SolreRioApp(pendingInvite, resumeTick.intValue, forceUpdate, openMarker, openPlaces, openFeedback, openMileage)
                if (splash) SplashOverlay { splash = false }
                // Drawn last in the Box, so the lock covers both the app and any splash still
                // showing.
                if (AppLock.locked) LockOverlay()    // nakładka blokady nad dowolnym ekranem
            }
        }
    }

    override fun onStart() { super.onStart(); AppLock.onStart(this) }
    override fun onStop() { super.onStop(); AppLock.onStop() }

    override fun onResume() {
        super.onResume()
        // The counter is passed by value, so each resume gives SolreRioApp a new argument.
        resumeTick.intValue++
    }

    override fun onNewIntent(intent: Intent) { super.onNewIntent(intent); handleIntent(intent) }

    /**
     * Flags are checked independently, so one intent can raise several of them; the link check at
     * the end runs only when the intent carries a data Uri.
     */
    private fun handleIntent(i: Intent?) {
        if (i?.getBooleanExtra("open_plan", false) == true) {
            i.removeExtra("open_plan")   // nie odpal ponownie przy obrocie / wznowieniu
            val day = i.getStringExtra("plan_day"); i.removeExtra("plan_day")
            // A blank or missing plan_day becomes null.
            PlanOpen.day.value = day?.ifBlank { null }
            PlanOpen.req.value = true
        }
        if (i?.getBooleanExtra("open_places", false) == true) {
            i.removeExtra("open_places")
            openPlaces.value = true
        }
        if (i?.getBooleanExtra("open_mileage", false) == true) {
            i.removeExtra("open_mileage")
            openMileage.value = true
        }
        if (i?.getBooleanExtra("open_feedback", false) == true) {
            i.removeExtra("open_feedback")
            openFeedback.value = true
        }
        // Przypomnienie o odwiedzinie → zapytać o dzień
        if (i != null) {
            VisitNotify.reqFrom(i)?.let { req ->
                VisitNotify.cancel(this, i.getIntExtra("visit_nid", 0))
                i.removeExtra("visit_day")
                VisitAsk.pending.value = req
            }
        }
        if (i != null) {
            i.getStringExtra("marker_client_id")?.let { id -> i.removeExtra("marker_client_id"); openMarker.value = id }
        }
        if (i?.getBooleanExtra("show_update", false) == true) {
            i.removeExtra("show_update")
            forceUpdate.value = true
        }
        val data: Uri = i?.data ?: return
        if (data.scheme == "nomtra") {
            // A link that parseInvite cannot read yields null and leaves any earlier pending
            // invite in place.
            parseInvite(data.toString(), Prefs(this).serverUrl)?.let { pendingInvite.value = it }
        }
    }
}
