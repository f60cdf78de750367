/*
 * Builds two font families from the fonts in res/font, then a Material 3 Typography that keeps
 * each default style's size and weight and changes only its family. Barlow Condensed covers the
 * display and headline styles and titleLarge, and Barlow covers every other title, body and label
 * style.
 */
package es.lorbezo.padelscorepro.ui.theme

import androidx.compose.material3.Typography
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import es.lorbezo.padelscorepro.R

// Barlow para el texto corrido y Barlow Condensed para cifras y titulares (res/font).
val barlow = FontFamily(
    Font(R.font.barlow_regular, FontWeight.Normal),
    Font(R.font.barlow_medium, FontWeight.Medium),
    Font(R.font.barlow_semi_bold, FontWeight.SemiBold),
    Font(R.font.barlow_bold, FontWeight.Bold),
)

/**
 * This family has only SemiBold, Bold and ExtraBold files, so any style using it at another weight
 * is drawn with whichever of these the font matching picks.
 */
val barlowCondensed = FontFamily(
    Font(R.font.barlow_condensed_semi_bold, FontWeight.SemiBold),
    Font(R.font.barlow_condensed_bold, FontWeight.Bold),
    Font(R.font.barlow_condensed_extra_bold, FontWeight.ExtraBold),
)

// La escala de Material 3 con esas dos familias.
val typography: Typography = Typography().run {
    // run is called on a default Typography, so each name on the right refers to that default
    // style, and copy replaces only its fontFamily.
    Typography(
        displayLarge = displayLarge.copy(fontFamily = barlowCondensed),
        displayMedium = displayMedium.copy(fontFamily = barlowCondensed),
        displaySmall = displaySmall.copy(fontFamily = barlowCondensed),
        headlineLarge = headlineLarge.copy(fontFamily = barlowCondensed),
        headlineMedium = headlineMedium.copy(fontFamily = barlowCondensed),
        headlineSmall = headlineSmall.copy(fontFamily = barlowCondensed),
        titleLarge = titleLarge.copy(fontFamily = barlowCondensed),
        titleMedium = titleMedium.copy(fontFamily = barlow),
        titleSmall = titleSmall.copy(fontFamily = barlow),
        bodyLarge = bodyLarge.copy(fontFamily = barlow),
        bodyMedium = bodyMedium.copy(fontFamily = barlow),
        bodySmall = bodySmall.copy(fontFamily = barlow),
        labelLarge = labelLarge.copy(fontFamily = barlow),
        labelMedium = labelMedium.copy(fontFamily = barlow),
        labelSmall = labelSmall.copy(fontFamily = barlow),
    )
}
