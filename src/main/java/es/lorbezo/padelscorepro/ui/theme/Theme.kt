/*
 * Builds the app's only Material 3 color scheme, a dark one, from SportyColors tokens, plus the
 * composable wrapper that applies it. Primary roles use the Ball accent with BallInk text, and
 * secondary and tertiary use the two team colors. Surface and container roles resolve to Night,
 * Surface or Raised. Content wrapped in PadelScoreTheme reads these colors and the package's
 * typography through MaterialTheme.
 */
package es.lorbezo.padelscorepro.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable

// Esquema oscuro de la app, construido con los tokens de SportyColors.
// Los roles no indicados quedan con el valor por defecto de darkColorScheme.
private val PistaDeNoche = darkColorScheme(
    primary            = SportyColors.Ball,
    onPrimary          = SportyColors.BallInk,
    primaryContainer   = SportyColors.Raised,
    onPrimaryContainer = SportyColors.Ink,
    secondary          = SportyColors.TeamA,
    onSecondary        = SportyColors.Night,
    tertiary           = SportyColors.TeamB,
    onTertiary         = SportyColors.Night,
    background         = SportyColors.Night,
    onBackground       = SportyColors.Ink,
    surface            = SportyColors.Night,
    onSurface          = SportyColors.Ink,
    surfaceVariant     = SportyColors.Raised,
    onSurfaceVariant   = SportyColors.Ink2,
    inverseSurface     = SportyColors.Ink,
    inverseOnSurface   = SportyColors.Night,
    error              = SportyColors.Danger,
    onError            = SportyColors.Ink,
    outline            = SportyColors.Ink3,
    outlineVariant     = SportyColors.Raised,
    surfaceContainer         = SportyColors.Surface,
    surfaceContainerHigh     = SportyColors.Surface,
    surfaceContainerHighest  = SportyColors.Raised,
    surfaceContainerLow      = SportyColors.Surface,
    surfaceContainerLowest   = SportyColors.Night,
)

/**
 * No light variant exists, so the dark scheme applies whatever the system setting is.
 */
@Composable
fun PadelScoreTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = PistaDeNoche,
        typography  = typography,
        content     = content,
    )
}
