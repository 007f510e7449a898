package com.obrara.ai

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/** The app's one MaterialTheme: light text on a dark background, a violet accent. */
@Composable
fun ObraraTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = darkColorScheme(
            primary = Color(0xFF8E6CEF),
            background = Color(0xFF101018),
            surface = Color(0xFF101018),
            surfaceVariant = Color(0xFF24243A),
        ),
        content = content,
    )
}
