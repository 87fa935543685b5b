/*
 * Renders the feedback dialog's form. All of its data lives in state objects passed in by the
 * caller, so the caller owns the entered values and reads them back. Selecting a kind or an area
 * goes through selectKind and selectArea. Thumbnails are drawn from shots, while the add button's
 * limit and counter use shotData, and removing a thumbnail removes the same index from both lists.
 * Pressing the add button starts the photo picker through the launcher, and the chosen image goes
 * to whatever callback that launcher was registered with.
 */
package pl.solrerio.app

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp

// Body of the feedback dialog: the kind chips, the area menu, the description and
// extra-details fields, the screenshot attachments and the phone-log checkbox.
// Declared elsewhere in this file:
//   fun selectKind(kind: String, state: MutableState<String>, state1: MutableState<Boolean>)
//   fun selectArea(key: String, state: MutableState<String>, state1: MutableState<Boolean>)
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun FeedbackDialogContent(
    shots: SnapshotStateList<Bitmap>,
    shotData: SnapshotStateList<*>,
    launcher: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
    context: Context,
    screen: Screen?,
    kind: MutableState<String>,
    attachLog: MutableState<Boolean>,
    areaMenuExpanded: MutableState<Boolean>,
    area: MutableState<String>,
    description: MutableState<String>,
    extraDetails: MutableState<String>,
) {
    // The form scrolls because the description field grows with its text and the thumbnails can
    // wrap onto several rows, which can push the lower controls past the dialog's height.
    Column(
        modifier = Modifier.verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // Feedback.KINDS is walked as key/label pairs, and a chip is highlighted when kind
            // holds its key. selectKind also receives attachLog, so choosing a kind may affect the
            // log checkbox.
            for ((key, label) in Feedback.KINDS) {
                FilterChip(
                    selected = kind.value == key,
                    onClick = { selectKind(key, kind, attachLog) },
                    label = { Text(label) },
                )
            }
        }

        Box {
            OutlinedButton(
                onClick = { areaMenuExpanded.value = true },
                modifier = Modifier.fillMaxWidth(),
            ) {
                // When area holds a key that has no entry in Feedback.AREAS, the raw key is shown
                // instead of a label.
                Text("Dotyczy: ${Feedback.AREAS[area.value] ?: area.value}")
            }
            // Whether the menu is open lives in areaMenuExpanded: the button sets it to true,
            // dismissing sets it to false, and selectArea receives the same state so it can close
            // the menu after a choice.
            DropdownMenu(
                expanded = areaMenuExpanded.value,
                onDismissRequest = { areaMenuExpanded.value = false },
            ) {
                for ((key, label) in Feedback.AREAS) {
                    DropdownMenuItem(
                        text = { Text(label) },
                        onClick = { selectArea(key, area, areaMenuExpanded) },
                    )
                }
            }
        }

        // take(120) trims every edit, so a pasted 200-character title keeps only its first 120
        // characters. The field is single-line, so the title has no line breaks.
        OutlinedTextField(
            value = description.value,
            onValueChange = { description.value = it.take(120) },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Tytuł") },
            singleLine = true,
        )

        // The free-text description is capped at 8000 characters the same way, and starts four
        // lines tall.
        OutlinedTextField(
            value = extraDetails.value,
            onValueChange = { extraDetails.value = it.take(8000) },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Opis") },
            placeholder = { Text("Co się stało?") },
            minLines = 4,
        )

        if (shots.isNotEmpty()) {
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Each remove handler captures its thumbnail's index from the current composition,
                // so the position it deletes matches the list as it was drawn.
                shots.forEachIndexed { index, bitmap ->
                    Box {
                        Image(
                            bitmap = bitmap.asImageBitmap(),
                            contentDescription = null,
                            modifier = Modifier.size(64.dp).clip(RoundedCornerShape(8.dp)),
                            contentScale = ContentScale.Crop,
                        )
                        // Remove button in the thumbnail's corner
                        Box(
                            modifier = Modifier
                                .align(Alignment.TopEnd)
                                .size(22.dp)
                                .clip(CircleShape)
                                .background(Color(0xCC000000))
                                .clickable {
                                    // Removing the same index from both lists keeps shotData and
                                    // shots aligned, so thumbnail i still belongs to data entry i.
                                    shotData.removeAt(index)
                                    shots.removeAt(index)
                                },
                            contentAlignment = Alignment.Center,
                        ) {
                            Text(
                                "✕",
                                color = Color.White,
                                style = MaterialTheme.typography.labelSmall,
                            )
                        }
                    }
                }
            }
        }

        // The add button disappears once shotData holds 5 entries, so further picks cannot be
        // started. With 3 entries, for example, the label reads "(3/5)". The picker request is
        // limited to images only.
        if (shotData.size < 5) {
            TextButton(onClick = {
                launcher.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
            }) {
                Text(
                    if (shotData.isEmpty()) "📎 Dodaj zrzuty ekranu"
                    else "📎 Dodaj kolejny (${shotData.size}/5)",
                )
            }
        }

        Text(
            "Zrzuty ekranu zrób przed otwarciem tego okna (zwykle zasilanie + ciszej) – będą w galerii. Możesz dodać do 5.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )

        // Tapping anywhere on the row toggles the log option, while the checkbox itself writes the
        // value it reports.
        Row(
            modifier = Modifier.clickable { attachLog.value = !attachLog.value },
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Checkbox(checked = attachLog.value, onCheckedChange = { attachLog.value = it })
            Text(
                "Dołącz dziennik zdarzeń telefonu",
                style = MaterialTheme.typography.bodyMedium,
            )
        }

        // When no screen is given, screenInfo is empty and the summary ends after the Android
        // version. Otherwise the screen's title is appended.
        val screenInfo = screen?.let { ", ekran: ${it.title}" } ?: ""
        // This tells the user what extra details will be attached: the app version read through
        // context, the device name and the Android release string.
        Text(
            "Dołączę też: Floki ${Feedback.appVersion(context)}, ${Feedback.deviceName()}, Android ${Build.VERSION.RELEASE}$screenInfo",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}
