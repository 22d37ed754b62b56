/*
 * Supplies the app's Material 3 theme, always with one fixed light color scheme.
 */
package com.sollavan.app.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Only primary, secondary and background are set; every other color role keeps the
 * lightColorScheme default.
 */
private val LightColors = lightColorScheme(
    primary     = Color(0xFF1565C0),
    secondary   = Color(0xFF0288D1),
    background  = Color(0xFFF4F6F9)
)

@Composable
fun SollaVanTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = LightColors, content = content)
}
