package pl.solrerio.app

import android.content.Context
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Card
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import kotlinx.coroutines.CoroutineScope

/** Karta zarchiwizowanego przejazdu: dotknięcie otwiera przejazd, przycisk przywraca go do listy. */
@Composable
internal fun TripItem(
    session: RemoteSession, onOpenTrip: (String) -> Unit, scope: CoroutineScope, context: Context,
    trips: MutableState<List<RemoteSession>?>,
) {
    val onClick = remember(onOpenTrip, session) { openTripAction(onOpenTrip, session) }
    val content = remember(scope, context, session, trips) { TripSessionCardContent(scope, context, session, trips) }
    Card(onClick = onClick, modifier = Modifier.fillMaxWidth()) { content(this) }
}

/** Karta konta w archiwum (dla administratora); dotknięcie prowadzi do Administracji. */
@Composable
internal fun UserItem(user: AdminUser, onUsers: () -> Unit) {
    val content = remember(user) { AdminUserCardContent(user) }
    Card(onClick = onUsers, modifier = Modifier.fillMaxWidth()) { content(this) }
}
