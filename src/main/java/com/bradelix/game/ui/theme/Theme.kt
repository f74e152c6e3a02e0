package com.bradelix.game.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

private val BradeLixColors = darkColorScheme(
    primary = Color(0xFFE0B450),
    onPrimary = Color(0xFF2A1E00),
    secondary = Color(0xFF8FB8DE),
    background = Color(0xFF101B28),
    surface = Color(0xFF16324F),
    onSurface = Color(0xFFF2EBD9),
    surfaceVariant = Color(0xFF24405E),
    onSurfaceVariant = Color(0xFFC9D3DE),
)

@Composable
fun BradeLixTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = BradeLixColors, content = content)
}
