@file:OptIn(ComposeCompilerApi::class)

package pl.solrerio.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ComposeCompilerApi
import androidx.compose.runtime.internal.composableLambdaInstance

/**
 * This lambda has no receiver, unlike the RowScope ones below, so it fits slots that take a plain
 * composable lambda.
 */
internal val lambda1174272510: @Composable() (() -> Unit) = composableLambdaInstance(
        -1174272510,
        false,
        @Composable fun() {
            Text(
                text = "Służbowe"
            )
        }
    ) as @Composable() (() -> Unit)
internal val lambda886670251: @Composable() (() -> Unit) = composableLambdaInstance(
        886670251,
        false,
        @Composable fun() {
            Text(
                text = "Prywatne"
            )
        }
    ) as @Composable() (() -> Unit)
/**
 * The body captures nothing and its text never changes, so the instance is created untracked
 * (false).
 */
internal val lambda232632836: @Composable() (() -> Unit) = composableLambdaInstance(
        232632836,
        false,
        @Composable fun() {
            Text(
                text = "Przejazdy tego pojazdu zostaną, a jego kilometrówka nadal będzie do wyboru."
            )
        }
    ) as @Composable() (() -> Unit)
internal val lambda61228940: @Composable() (RowScope.() -> Unit) = @Composable fun RowScope.() {
            Text(
                text = "Usuń"
            )
        }
internal val lambda479117642: @Composable() (RowScope.() -> Unit) = @Composable fun RowScope.() {
            Text(
                text = "Anuluj"
            )
        }
internal val lambda935588023: @Composable() (RowScope.() -> Unit) = @Composable fun RowScope.() {
            Text(
                text = "Zapisz"
            )
        }
internal val lambda1941892414: @Composable() (RowScope.() -> Unit) = @Composable fun RowScope.() {
            Text(
                text = "Dodaj"
            )
        }
internal val lambda1451023786: @Composable() (RowScope.() -> Unit) = @Composable fun RowScope.() {
            Text(
                text = "Usuń przypisanie"
            )
        }
/**
 * This second "Anuluj" is a separate instance from the one above.
 */
internal val lambda1794354863: @Composable() (RowScope.() -> Unit) = @Composable fun RowScope.() {
            Text(
                text = "Anuluj"
            )
        }
