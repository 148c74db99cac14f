/*
 * Wraps content in a Material 3 dark color scheme whose primary, background, surface and text
 * colors come from KioskColors, so Material components inside use that palette.
 */
package eu.dorretix.advertisingtv.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable

@Composable
fun KioskTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = darkColorScheme(
            primary = KioskColors.accent,
            background = KioskColors.background,
            onBackground = KioskColors.text,
            surface = KioskColors.surface,
            onSurface = KioskColors.text,
        ),
        content = content,
    )
}
