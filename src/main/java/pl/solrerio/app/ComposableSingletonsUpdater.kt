/*
 * Holds three button labels for the updater prompt as top-level composable lambdas, each wrapped
 * by composableLambdaInstance with its own integer key. Each takes a RowScope receiver, so it fits
 * the content slot of a Material3 button and is shared by every caller.
 */
@file:OptIn(ComposeCompilerApi::class)

package pl.solrerio.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ComposeCompilerApi
import androidx.compose.runtime.internal.composableLambdaInstance

/**
 * One shared instance, built once when the file loads, so every call site gets the same object.
 * The key is negative.
 */
internal val updaterNotNowButtonText: @Composable() (RowScope.() -> Unit) = composableLambdaInstance(
        -1287748254,
        false,
        @Composable fun RowScope.() {
            Text(
                text = "Nie teraz"
            )
        }
    ) as @Composable() (RowScope.() -> Unit)
/**
 * Built the same way as the label above, with its own key; the cast narrows the returned wrapper
 * to the RowScope function type that a button content slot takes.
 */
internal val updaterDownloadAndInstallButtonText: @Composable() (RowScope.() -> Unit) = composableLambdaInstance(
        1406147936,
        false,
        @Composable fun RowScope.() {
            Text(
                text = "Pobierz i zainstaluj"
            )
        }
    ) as @Composable() (RowScope.() -> Unit)
/**
 * The /app path is part of the display text only; nothing in this lambda opens a link.
 */
internal val updaterDownloadFromWebsiteButtonText: @Composable() (RowScope.() -> Unit) = composableLambdaInstance(
        1721276547,
        false,
        @Composable fun RowScope.() {
            Text(
                text = "Pobierz ze strony /app"
            )
        }
    ) as @Composable() (RowScope.() -> Unit)
