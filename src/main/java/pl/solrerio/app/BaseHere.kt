/*
 * Obtains the phone's position from the fused location provider and uses it in a Compose dialog
 * that moves an existing home base, or creates a new one, at that spot. currentLocation asks for a
 * fresh high-accuracy fix with a 40 s limit, and lastKnownLocation returns the cached position
 * with a 5 s limit. The dialog loads the known homes on the IO dispatcher and requests a fix in a
 * separate effect. Each press of the retry button increments reacquireKey, which restarts that
 * effect. Saving passes the chosen home (or null), the fix and the name to saveHomePlace on IO,
 * then shows a toast and calls onSaved only on success.
 */
package pl.solrerio.app

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.widget.Toast
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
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
import androidx.core.content.ContextCompat
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import com.google.android.gms.tasks.CancellationTokenSource
import java.io.IOException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Accuracy threshold in metres for the weak-fix hint. For example, a 72 m fix shows the warning
 * and a 35 m fix does not. Saving is allowed either way.
 */
private const val GOOD_ACCURACY_M = 50f

/** Jedno dokładne uchwycenie pozycji: PRIORITY_HIGH_ACCURACY, limit ~40 s. */
@SuppressLint("MissingPermission")
suspend fun currentLocation(ctx: Context): Location {
    // Only fine permission is accepted here. With coarse permission alone the call throws an
    // IOException, and the dialog shows its message as the error text.
    val fine = ContextCompat.checkSelfPermission(
        ctx, Manifest.permission.ACCESS_FINE_LOCATION
    ) == PackageManager.PERMISSION_GRANTED
    if (!fine) throw IOException("brak zgody na lokalizację – nadaj ją w Ustawieniach")
    val fused = LocationServices.getFusedLocationProviderClient(ctx)
    // When the 40 s limit expires, a TimeoutCancellationException is thrown. The dialog's
    // runCatching catches it like any other failure.
    return withTimeout(40_000) {
        // Turns the Task callbacks into a suspension. The listeners receive cont and are
        // responsible for resuming it.
        suspendCancellableCoroutine { cont ->
            val token = CancellationTokenSource()
            fused.getCurrentLocation(Priority.PRIORITY_HIGH_ACCURACY, token.token)
                .addOnSuccessListener(CurrentLocationHandler(cont))
                .addOnFailureListener(CurrentLocationFailureListener(cont))
            // The timeout and caller cancellation both land here. Cancelling the token tells the
            // provider to stop the pending request once the coroutine has given up.
            cont.invokeOnCancellation { token.cancel() }
        }
    }
}

/** Ostatnio ustalona pozycja telefonu (FLP) — bez uruchamiania GPS i bez twardego czekania
 *  na fix (limit 5 s).
 *  null, gdy brak zgody, pozycja jeszcze nie padła albo odczyt się nie udał. */
@SuppressLint("MissingPermission")
suspend fun lastKnownLocation(ctx: Context): Location? {
    val fine = ContextCompat.checkSelfPermission(
        ctx, Manifest.permission.ACCESS_FINE_LOCATION
    ) == PackageManager.PERMISSION_GRANTED
    // Unlike currentLocation, either fine or coarse permission is enough for the cached position.
    val coarse = ContextCompat.checkSelfPermission(
        ctx, Manifest.permission.ACCESS_COARSE_LOCATION
    ) == PackageManager.PERMISSION_GRANTED
    if (!fine && !coarse) return null
    val fused = LocationServices.getFusedLocationProviderClient(ctx)
    // The result becomes null in four cases: no permission, a failed task (caught by runCatching),
    // no answer within 5 s (withTimeoutOrNull), or the provider reporting no cached location.
    return runCatching {
        withTimeoutOrNull(5_000) {
            suspendCancellableCoroutine<Location?> { cont ->
                fused.lastLocation
                    .addOnSuccessListener { cont.resume(it) }
                    .addOnFailureListener { cont.resumeWithException(it) }
            }
        }
    }.getOrNull()
}

/** Modal „Baza tutaj”: łapie bieżący fix GPS, podpisuje nazwą, przenosi bazę do tej pozycji. */
@Composable
fun BaseHereDialog(
    onDismiss: () -> Unit,
    onSaved: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    // A null value means the fix is still pending or has failed. Together with hereError it
    // decides which branch the UI shows.
    var hereLoc by remember { mutableStateOf<Location?>(null) }
    var hereError by remember { mutableStateOf<String?>(null) }
    // Each increment restarts the location effect keyed on it.
    var reacquireKey by remember { mutableIntStateOf(0) }

    /** Znane bazy domowe — pigułki wyboru + re-anchor wybranej. */
    var homes by remember { mutableStateOf<List<UserPlace>>(emptyList()) }
    /** null = nowa baza; inaczej id UserPlace do re‑anchoru. Przy jednej znanej bazie wybrana od razu. */
    var selectedId by remember { mutableStateOf<Int?>(null) }

    var baseName by remember { mutableStateOf("Dom") }
    var saving by remember { mutableStateOf(false) }

    // Keyed on Unit, so it runs once while the dialog stays composed. A load failure yields an
    // empty list, which hides the chips and leaves new base as the only choice.
    LaunchedEffect(Unit) {
        val list = withContext(Dispatchers.IO) { loadHomePlaces(context).getOrNull() }.orEmpty()
        homes = list
        // When exactly one home exists, it is preselected for moving. With two or more, the
        // selection stays on new base until the user taps a chip.
        if (list.size == 1) {
            selectedId = list[0].id
            baseName = list[0].name
        }
    }

    // Both values are cleared first so the spinner shows again. If the key changes while a request
    // is in flight, Compose cancels the old coroutine, which cancels the location token.
    LaunchedEffect(reacquireKey) {
        hereLoc = null
        hereError = null
        runCatching { currentLocation(context) }
            .onSuccess { hereLoc = it }
            .onFailure { hereError = it.message ?: it.javaClass.simpleName }
    }

    fun doSave() {
        // A guard only. The confirm button is already disabled while there is no fix.
        val loc = hereLoc ?: return
        saving = true
        scope.launch {
            val target = homes.find { it.id == selectedId }
            val r = withContext(Dispatchers.IO) { saveHomePlace(target, context, loc, mutableStateOf(baseName)) }
            // Reset before the result is checked, so the button is enabled again after a failure.
            saving = false
            r
                .onSuccess {
                    Toast.makeText(
                        context,
                        "Lokalizacja domowa zapisana – opisy przejazdów odświeżą się za chwilę",
                        Toast.LENGTH_LONG,
                    ).show()
                    // Runs only on success. On failure the dialog stays open and shows a toast
                    // with the exception message.
                    onSaved()
                }
                .onFailure { Toast.makeText(context, "Nie udało się: ${it.message}", Toast.LENGTH_LONG).show() }
        }
    }

    // The confirm button is enabled only when there is a fix, the name is not blank, and no save
    // is running. This blocks a second tap while saving.
    AlertDialog(
        onDismissRequest = onDismiss,
        properties = formDialog,
        title = { Text("Baza tutaj") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text(
                    "Miejsce, z którego wyjeżdżasz i do którego wracasz. Każdy wyjazd " +
                        "w kilometrówce zaczyna się i kończy tutaj, a w trasie widać je jako " +
                        "„Miejscowość (Nazwa)”, np. Strzekęcino (Dom).",
                    style = MaterialTheme.typography.bodySmall,
                )

                // Copied to a local value so the delegated state can be smart-cast to non-null in
                // the else branch.
                val loc = hereLoc
                // The error branch is checked first, so a failure is never shown as a spinner,
                // since hereLoc stays null in that case.
                when {
                    hereError != null -> {
                        Text(
                            "Nie udało się ustalić pozycji: $hereError",
                            color = MaterialTheme.colorScheme.error,
                            style = MaterialTheme.typography.bodyMedium,
                        )
                        TextButton(onClick = { reacquireKey++ }) { Text("Spróbuj ponownie") }
                    }
                    loc == null -> {
                        Row(
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(10.dp),
                        ) {
                            CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.dp)
                            Text("Ustalam pozycję z GPS…", style = MaterialTheme.typography.bodyMedium)
                        }
                    }
                    else -> {
                        // Coordinates use five decimals and accuracy is rounded to whole metres,
                        // for example 52.12345, 16.54321 (±12 m).
                        Text(
                            text = String.format(
                                PL, "Pozycja: %.5f, %.5f (±%.0f m)", loc.latitude, loc.longitude, loc.accuracy,
                            ),
                            style = MaterialTheme.typography.bodyMedium,
                        )
                        // The comparison is strictly greater than, so a fix of exactly 50 m counts
                        // as good.
                        if (loc.accuracy > GOOD_ACCURACY_M) {
                            Text(
                                "Słaba dokładność – wyjdź na zewnątrz albo odczekaj chwilę.",
                                color = MaterialTheme.colorScheme.tertiary,
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }
                        // Re-measures by incrementing the key, even after a successful fix.
                        TextButton(onClick = { reacquireKey++ }) { Text("Przelicz pozycję") }
                    }
                }

                // With no known homes the chip row is hidden and every save creates a new base.
                if (homes.isNotEmpty()) {
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .horizontalScroll(rememberScrollState()),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // Tapping a chip copies that home's name into the field, where the user
                        // can still edit it before saving.
                        homes.forEach { place ->
                            FilterChip(
                                selected = selectedId == place.id,
                                onClick = {
                                    selectedId = place.id
                                    baseName = place.name
                                },
                                label = { Text("Przenieś: ${place.name}") },
                            )
                        }
                        // Selected whenever selectedId is null. Tapping it also resets the name to
                        // the default.
                        FilterChip(
                            selected = selectedId == null,
                            onClick = {
                                selectedId = null
                                baseName = "Dom"
                            },
                            label = { Text("Nowa baza") },
                        )
                    }
                }

                // take(60) shortens longer input, including pasted text, to its first 60
                // characters.
                OutlinedTextField(
                    value = baseName,
                    onValueChange = { baseName = it.take(60) },
                    label = { Text("Nazwa bazy") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
            }
        },
        confirmButton = {
            TextButton(onClick = { doSave() }, enabled = hereLoc != null && baseName.isNotBlank() && !saving) {
                Text("Zapisz bazę tutaj")
            }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Anuluj") } },
    )
}
