/*
 * Renders one row of the list of date and count pairs as a full-width button at least 48 dp tall,
 * which passes the date string to onPick and shows the formatted date and the count.
 */
package pl.solrerio.app

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.time.LocalDate
import kotlin.Pair

internal class PlanCopyDialogItemsDefault4(
    val items: List<Pair<String, Int>>,
    val onPick: (String) -> Unit
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override operator fun invoke(scope: LazyItemScope, i: Int) {
        val (date, n) = items[i]
        TextButton(onClick = { onPick(date) }, modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp)) {
            // LocalDate.parse expects an ISO date such as 2024-03-05 and throws on any other form.
            Text(LocalDate.parse(date).format(PLAN_DAY_FMT),
                modifier = Modifier.weight(1f))
            // Picks the Polish plural: 1 gives obiekt, 22 gives obiekty (last digit 2 and not
            // 12–14), while 12 and 0 give obiektów.
            val obj = when {
                n == 1 -> "obiekt"
                n % 10 in 2..4 && n % 100 !in 12..14 -> "obiekty"
                else -> "obiektów"
            }
            Text("$n $obj", style = MaterialTheme.typography.labelMedium)
        }
    }
}
