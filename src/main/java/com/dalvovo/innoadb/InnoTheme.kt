/*
 * Sets up a light Material 3 color scheme with its own primary and secondary colors. It also
 * provides composables that derive the screen background, card colors and button colors from
 * whatever MaterialTheme is current.
 */
package com.dalvovo.innoadb

import androidx.compose.material3.ButtonColors
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CardColors
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

/**
 * Only primary and secondary are set here; every other color role keeps its lightColorScheme
 * default.
 */
private val InnoColors = lightColorScheme(
    primary = Color(0xFF0B5394),
    secondary = Color(0xFF00897B),
)

@Composable
fun InnoStoreTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = InnoColors, content = content)
}

/** Background of the full screens: the surface fading into a light primary tint. */
@Composable
fun InnoScreenGradient(): Brush = Brush.verticalGradient(
    listOf(MaterialTheme.colorScheme.background, MaterialTheme.colorScheme.primaryContainer)
)

/**
 * These read MaterialTheme.colorScheme at call time, so they return InnoColors-based values only
 * when called inside InnoStoreTheme.
 */
object InnoDefaults {
    @Composable
    fun elevatedCardColors(): CardColors = CardDefaults.elevatedCardColors(
        containerColor = MaterialTheme.colorScheme.surface,
    )

    @Composable
    fun primaryButtonColors(): ButtonColors = ButtonDefaults.buttonColors(
        containerColor = MaterialTheme.colorScheme.primary,
        contentColor = MaterialTheme.colorScheme.onPrimary,
    )
}
