/*
 * Holds fixed Polish labels for photo actions and the delete dialog as top-level composable
 * lambdas, each created once and reused by every caller.
 */
package pl.solrerio.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

internal val takePhotoText: @Composable () -> Unit = { Text("Zrób zdjęcie") }

internal val fromGalleryText: @Composable () -> Unit = { Text("Z galerii") }

/**
 * The RowScope receiver matches the content slot of Material 3 buttons, so these lambdas can be
 * passed directly as button content.
 */
internal val closeButtonText: @Composable RowScope.() -> Unit = { Text("Zamknij") }

internal val galleryButtonText: @Composable RowScope.() -> Unit = { Text("Galeria", color = Color.White) }

internal val sendButtonText: @Composable RowScope.() -> Unit = { Text("Wyślij", color = Color.White) }

internal val closeWhiteButtonText: @Composable RowScope.() -> Unit = { Text("Zamknij", color = Color.White) }

/**
 * maxLines = 1 keeps the label on one line, clipping instead of wrapping when the button is
 * narrow.
 */
internal val deleteButtonText: @Composable RowScope.() -> Unit = { Text("Usuń", color = Color(0xFFFF8A80), maxLines = 1) }

internal val sendDialogButtonText: @Composable RowScope.() -> Unit = { Text("Wyślij", color = Color.White, maxLines = 1) }

internal val closeDialogButtonText: @Composable RowScope.() -> Unit = { Text("Zamknij", color = Color.White, maxLines = 1) }

/**
 * The error color is read from the current MaterialTheme during composition, so it follows the
 * active color scheme.
 */
internal val deleteDialogButtonText: @Composable RowScope.() -> Unit = { Text("Usuń", color = MaterialTheme.colorScheme.error) }

internal val cancelDialogButtonText: @Composable RowScope.() -> Unit = { Text("Anuluj") }

internal val deletePhotoQuestionText: @Composable () -> Unit = { Text("Usunąć zdjęcie?") }

internal val deletePhotoInfoText: @Composable () -> Unit = { Text("Zdjęcie trafi do Kosza na 30 dni (Ustawienia → Kosz).") }
