/*
 * Holds the app's six brand colours and wraps content in a Material 3 light theme that assigns
 * them to primary, secondary, tertiary, error and the two on-surface text roles. Other roles keep
 * lightColorScheme's defaults, and screens also use the constants directly.
 */
package com.example.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

val NavyPrimary = Color(0xFF1E3A8A)
val RoseDanger = Color(0xFFE11D48)
val EmeraldSuccess = Color(0xFF059669)
val AmberWarning = Color(0xFFD97706)
val TextDark = Color(0xFF0F172A)
val TextSecondary = Color(0xFF64748B)

@Composable
fun ShopAttendanceTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = lightColorScheme(
            primary = NavyPrimary,
            secondary = EmeraldSuccess,
            tertiary = AmberWarning,
            error = RoseDanger,
            onSurface = TextDark,
            onSurfaceVariant = TextSecondary
        ),
        content = content
    )
}
