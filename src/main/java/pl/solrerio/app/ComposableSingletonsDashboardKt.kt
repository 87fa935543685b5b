/*
 * Holds fixed Polish-language composable content for the dashboard as top-level lambdas, so each
 * use refers to the same value. Every label takes a RowScope receiver, which matches the content
 * slot of Material3 buttons. teamHeader instead takes a ColumnScope receiver and builds its own
 * Row. None of them takes parameters or reads state, so each renders the same wherever it is
 * placed.
 */
package pl.solrerio.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight

// Button labels and section content shared by the dashboard.
internal val retryLabel: @Composable RowScope.() -> Unit =
    {
        Text("Spróbuj ponownie")
        Unit
    }

internal val enterInMileageLabel: @Composable RowScope.() -> Unit =
    {
        Text("Wpisz w Kilometrówce ›")
        Unit
    }

internal val openDayPlanLabel: @Composable RowScope.() -> Unit =
    {
        Text("Otwórz Plan dnia")
        Unit
    }

internal val navigateLabel: @Composable RowScope.() -> Unit =
    {
        Text("Nawiguj")
        Unit
    }

internal val fullPlanLabel: @Composable RowScope.() -> Unit =
    {
        Text("Cały plan")
        Unit
    }

internal val openLabel: @Composable RowScope.() -> Unit =
    {
        Text("Otwórz")
        Unit
    }

// Team section: title filling the row, role shown muted at the end.
internal val teamHeader: @Composable ColumnScope.() -> Unit =
    {
        Row(horizontalArrangement=Arrangement.Start, verticalAlignment=Alignment.Top) {
                // weight(1.0F) gives the title all the width left over after the unweighted role
                // text is measured, which pushes the role to the row's right edge even though the
                // arrangement is Start.
                Text(text="Zespół", modifier=Modifier.weight(1.0F), fontWeight=FontWeight.SemiBold)
                Muted("administrator")
            }
        Unit
    }

internal val hideLabel: @Composable RowScope.() -> Unit =
    {
        Text("Ukryj")
        Unit
    }
