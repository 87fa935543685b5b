/*
 * Defines fixed labels for the vehicle screens as shared top-level composable lambdas. The first
 * three are wrapped by composableLambdaInstance with integer keys and take no receiver. The
 * remaining five are plain lambdas whose RowScope receiver matches a button's content slot. Each
 * val is created once when the file's class initializes, so callers reuse the same object instead
 * of getting a new lambda on each recomposition.
 */
@file:OptIn(ComposeCompilerApi::class)

package pl.solrerio.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ComposeCompilerApi
import androidx.compose.runtime.internal.composableLambdaInstance

internal val businessCategoryLabel: @Composable() (() -> Unit) = composableLambdaInstance(
        -1174272510,
        false,
        @Composable fun() {
            Text(
                text = "Służbowe"
            )
        }
    ) as @Composable() (() -> Unit)
internal val privateCategoryLabel: @Composable() (() -> Unit) = composableLambdaInstance(
        886670251,
        false,
        @Composable fun() {
            Text(
                text = "Prywatne"
            )
        }
    ) as @Composable() (() -> Unit)
/**
 * The wording states what deleting a vehicle keeps, so it has to match what the delete action
 * actually does.
 */
internal val vehicleDeleteNoticeText: @Composable() (() -> Unit) = composableLambdaInstance(
        232632836,
        false,
        @Composable fun() {
            Text(
                text = "Przejazdy tego pojazdu zostaną, a jego kilometrówka nadal będzie do wyboru."
            )
        }
    ) as @Composable() (() -> Unit)
/**
 * Unlike the three labels above, this one and the ones after it are plain lambdas, with no
 * composableLambdaInstance wrapper and no key.
 */
internal val vehicleDeleteButtonText: @Composable() (RowScope.() -> Unit) = @Composable fun RowScope.() {
            Text(
                text = "Usuń"
            )
        }
internal val vehicleCancelButtonText: @Composable() (RowScope.() -> Unit) = @Composable fun RowScope.() {
            Text(
                text = "Anuluj"
            )
        }
internal val vehicleSaveButtonText: @Composable() (RowScope.() -> Unit) = @Composable fun RowScope.() {
            Text(
                text = "Zapisz"
            )
        }
internal val vehicleAddButtonText: @Composable() (RowScope.() -> Unit) = @Composable fun RowScope.() {
            Text(
                text = "Dodaj"
            )
        }
internal val vehicleUnassignButtonText: @Composable() (RowScope.() -> Unit) = @Composable fun RowScope.() {
            Text(
                text = "Usuń przypisanie"
            )
        }
/**
 * This second "Anuluj" is a separate instance from the one above.
 */
internal val vehicleSecondCancelButtonText: @Composable() (RowScope.() -> Unit) = @Composable fun RowScope.() {
            Text(
                text = "Anuluj"
            )
        }
