/*
 * Keeps composable lambdas as object fields, so each label is created once and shared by every
 * call site. Lambdas with a RowScope receiver fit button content slots, and those without a
 * receiver fit title or text slots. Only the two photo-button labels change their text, based on
 * whether AvatarState.mine is null.
 */
package pl.solrerio.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object MoreComposableSingletons {
    /**
     * AvatarState.mine is read inside the lambda, so the wording follows its value at each
     * composition rather than when the object is initialised.
     */
    val changeOrPickPhotoButtonText: @Composable RowScope.() -> Unit = {
        Text(if (AvatarState.mine != null) "Zmień" else "Wybierz z galerii")
    }

    val removePhotoButtonText: @Composable RowScope.() -> Unit = {
        Text("Usuń")
    }

    val profilePhotoTitle: @Composable () -> Unit = {
        Text("Zdjęcie profilowe")
    }

    val profilePhotoInfoText: @Composable () -> Unit = {
        Text("Widać je w Odinie i u członków zespołu. Bez zdjęcia – inicjały.")
    }

    val checkUpdateButtonText: @Composable RowScope.() -> Unit = {
        Text("Sprawdź aktualizację")
    }

    val reportButtonText: @Composable RowScope.() -> Unit = {
        Text("Zgłoś")
    }

    /**
     * Same null check as changeOrPickPhotoButtonText, with different wording.
     */
    val changeOrAddPhotoButtonText: @Composable RowScope.() -> Unit = {
        Text(if (AvatarState.mine != null) "Zmień zdjęcie" else "Dodaj zdjęcie")
    }

    val closeButtonText: @Composable RowScope.() -> Unit = {
        Text("Zamknij")
    }

    val profileTitle: @Composable () -> Unit = {
        Text("Profil")
    }
}
