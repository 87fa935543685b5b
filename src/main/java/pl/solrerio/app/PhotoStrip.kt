package pl.solrerio.app

import androidx.compose.runtime.Composable

@Composable
fun PhotoStrip(target: PhotoTarget, onChanged: () -> Unit = {}) {}
