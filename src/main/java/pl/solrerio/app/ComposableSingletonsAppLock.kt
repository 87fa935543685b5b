/*
 * One row-scoped composable lambda, created once, renders fixed unlock text inside a row slot.
 */
package pl.solrerio.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Suppress("ktlint")
internal val appLockUnlockLabel: @Composable RowScope.() -> Unit = {
    Text("Odblokuj")
}
