/*
 * Renders the expanded admin view of one account as Compose UI. It shows the account's logged-in
 * devices with a revoke button, an administrator role chip, team membership chips and a row of
 * chips for the account's `mileageOf` list. Every server change is handed to `run` as a context
 * action with a null first argument. Device revocation and the role change wait in the shared
 * `dlg` state until the user confirms. Team and mileage chips call `run` as soon as they are
 * tapped.
 */
package pl.solrerio.app

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import org.json.JSONArray
import org.json.JSONObject

/** Szczegóły konta: zalogowane urządzenia, rola administratora, zespoły i czyje kilometrówki to konto widzi. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
    fun UserMore(u: AdminUser, users: List<AdminUser>, teams: List<AdminTeam>?, run: (String?, (Context) -> Unit) -> Unit) {
        // jedno pole dialogowe: pytanie i akcja wykonywana po potwierdzeniu
        val dlg = remember { mutableStateOf<Pair<String, () -> Unit>?>(null) }
        // The dialog exists only while `dlg` holds a pair. All three exits reset it to null, and
        // confirm clears it before invoking the stored action.
        dlg.value?.let { (text, action) ->
            AlertDialog(onDismissRequest = { dlg.value = null },
                text = { Text(text) },
                confirmButton = { TextButton(onClick = { dlg.value = null; action() }) { Text("Usuń") } },
                dismissButton = { TextButton(onClick = { dlg.value = null }) { Text("Anuluj") } })
        }
        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            // zalogowane urządzenia: nazwa, wersja aplikacji, ostatnie użycie i wylogowanie
            HorizontalDivider(modifier = Modifier.padding(vertical = 4.dp))
            Text("Zalogowane urządzenia", style = MaterialTheme.typography.labelLarge, fontWeight = FontWeight.SemiBold)
            // With no tokens the hint stands alone, because the loop below draws nothing.
            if (u.tokens.isEmpty()) Text("brak – wyślij zaproszenie, żeby zalogować telefon", style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant)
            u.tokens.forEach { d ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        // The icon comes from `browser`, and a blank name falls back to a label
                        // for that kind. For example, browser=true with device="" gives "🌐
                        // przeglądarka".
                        Text((if (d.browser) "🌐 " else "📱 ") + d.device.ifBlank { if (d.browser) "przeglądarka" else "telefon" }, style = MaterialTheme.typography.bodyMedium)
                        // `listOfNotNull` drops the version part when `version` is null. The
                        // "ostatnio" part is always present and shows "–" without `lastUsed`, so
                        // both null gives just "ostatnio –".
                        val sub = listOfNotNull(
                            d.version?.let { "wersja $it" + if (d.outdated) " (nieaktualna)" else "" },
                            "ostatnio ${d.lastUsed?.let { "${fmtDay(it)} ${fmtTime(it)}" } ?: "–"}"
                        ).joinToString(" · ")
                        // An outdated device gets the tertiary colour so it stands out from the
                        // others.
                        Text(sub, style = MaterialTheme.typography.bodySmall,
                            color = if (d.outdated) MaterialTheme.colorScheme.tertiary else MaterialTheme.colorScheme.onSurfaceVariant)
                    }
                    // Revocation goes by the token id, so a device with a blank name can still be
                    // targeted.
                    TextButton(onClick = { dlg.value = "Wylogować to urządzenie (${d.device.ifBlank { "bez nazwy" }})? Żeby znów działało, potrzebne będzie nowe zaproszenie." to
                        { run(null) { ctx -> Remote.adminRevokeDevice(ctx, u.id, d.id) } } }) { Text("Wyloguj") }
                }
            }

            // rola administratora
            if (!u.owner && !u.me && !u.disabled) {
                // This section is drawn only for accounts that are not the owner, not the current
                // user and not disabled.
                val admin = u.isAdmin
                // Both the dialog text and the sent `is_admin` value come from `u.isAdmin` at tap
                // time, and the sent value is its negation. A current admin gets the removal
                // question and `false`.
                FilterChip(selected = admin, onClick = {
                    dlg.value = (if (u.isAdmin) "Odebrać ${u.name} rolę administratora?"
                        else "Nadać ${u.name} rolę administratora? Zobaczy wszystkie konta, Stan serwera i będzie mógł zapraszać.") to
                        { run(null) { ctx ->
                            Remote.adminSettings(ctx, u.id, JSONObject().put("is_admin", !u.isAdmin))
                        } }
                }, label = { Text("Administrator") })
            }

            // przynależność do zespołów
            if (!teams.isNullOrEmpty()) {
                Text("Zespoły", style = MaterialTheme.typography.labelLarge, fontWeight = FontWeight.SemiBold)
                FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // Membership is found by matching `userId` against `u.id` among the team's
                    // members.
                    teams.forEach { team ->
                        val inTeam = team.members.any { it.userId == u.id }
                        // The whole member id list is sent with `u.id` removed or appended. This
                        // means a single tap toggles the account while the other members are kept.
                        FilterChip(selected = inTeam, onClick = {
                            run(null) { ctx ->
                                Remote.adminTeam(ctx, JSONObject()
                                    // w zespole: zdejmij konto, inaczej dodaj
                                    .put("id", team.id).put("members", JSONArray(team.members.map { it.userId }.let { if (inTeam) it - u.id else it + u.id })))
                            }
                        }, label = { Text(team.name) })
                    }
                }
            }

            // czyje kilometrówki widzi to konto (spośród pozostałych aktywnych kont)
            val seers = users.filter { it.id != u.id && !it.disabled }
            // The candidates are every other account that is not disabled. If none remain, the
            // heading and chips are skipped.
            if (seers.isNotEmpty()) {
                Text("Widzi kilometrówki", style = MaterialTheme.typography.labelLarge, fontWeight = FontWeight.SemiBold)
                FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    seers.forEach { viewer ->
                        val sees = viewer.id in u.mileageOf
                        // `next` is built from `u.mileageOf` as last composed, with the tapped id
                        // removed if present or added if not. The full list replaces `mileage_of`,
                        // so for mileageOf=[a] a tap on b sends [a, b].
                        FilterChip(selected = sees, onClick = {
                            val next = if (sees) u.mileageOf - viewer.id
                                                     else u.mileageOf + viewer.id
                            run(null) { ctx ->
                                Remote.adminSettings(ctx, u.id, JSONObject().put("mileage_of", JSONArray(next)))
                            }
                        }, label = { Text(viewer.name) })
                    }
                }
            }

        }
    }
