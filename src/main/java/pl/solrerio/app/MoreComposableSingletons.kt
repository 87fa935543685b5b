package pl.solrerio.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object MoreComposableSingletons {
    /**
     * The label is chosen each time this lambda runs, from whether AvatarState.mine is null, so
     * the shared instance holds no value that could go stale.
     */
    val lambda1: @Composable RowScope.() -> Unit = {
        Text(if (AvatarState.mine != null) "Zmień" else "Wybierz z galerii")
    }

    val lambda2: @Composable RowScope.() -> Unit = {
        Text("Usuń")
    }

    val lambda3: @Composable () -> Unit = {
        Text("Zdjęcie profilowe")
    }

    val lambda4: @Composable () -> Unit = {
        Text("Widać je w Odinie i u członków zespołu. Bez zdjęcia – inicjały.")
    }

    val lambda5: @Composable RowScope.() -> Unit = {
        Text("Sprawdź aktualizację")
    }

    val lambda6: @Composable RowScope.() -> Unit = {
        Text("Zgłoś")
    }

    /**
     * Same null check as lambda1, with different wording.
     */
    val lambda7: @Composable RowScope.() -> Unit = {
        Text(if (AvatarState.mine != null) "Zmień zdjęcie" else "Dodaj zdjęcie")
    }

    val lambda8: @Composable RowScope.() -> Unit = {
        Text("Zamknij")
    }

    val lambda9: @Composable () -> Unit = {
        Text("Profil")
    }
}
