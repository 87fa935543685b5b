package pl.solrerio.app

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** Mała ikona kopiowania; opis daje napis obok niej. */
@Composable
fun CopyIcon(modifier: Modifier = Modifier) {
    Ic(R.drawable.ic_content_copy, 18.dp, modifier = modifier)
}
