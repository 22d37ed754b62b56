/*
 * Fixed ARGB theme colours, all four fully opaque.
 */
package com.sollavan.app.ui.theme

import androidx.compose.ui.graphics.Color

val SurfaceLevel1 = Color(0xFFFFFFFF)
val TextPrimary = Color(0xFF1B1B1F)
val TextSecondary = Color(0xFF5F6368)
val AsphaltPurple = Color(0xFF4A3B6B)
