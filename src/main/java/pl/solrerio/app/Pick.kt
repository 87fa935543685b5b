package pl.solrerio.app

import androidx.compose.ui.graphics.Color

/**
 * Option for a picker. It is enabled by default, with no dot and no divider.
 */
data class Pick<T>(
    val value: T,
    val label: String,
    val enabled: Boolean = true,
    /** Kolorowa kropka przy podpisie. */
    val dot: Color? = null,
    /** Linia podziału przy opcji. */
    val divider: Boolean = false,
)
