package es.lorbezo.padelscorepro.pozo

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.min
import androidx.compose.ui.unit.sp
import es.lorbezo.padelscorepro.ui.theme.SportyColors
import es.lorbezo.padelscorepro.ui.theme.barlowCondensed

/** Mitad del marcador del pozo: los nombres de la pareja y sus puntos. Al pulsarla se
 ** suma un punto a esa pareja. */
@Composable
private fun MitadMarcadorPozo(
    nombres: String,
    puntos: Int,
    color: Color,
    modifier: Modifier,
    onClick: () -> Unit,
) {
    Column(
        modifier =
            modifier
                .clip(RoundedCornerShape(22.dp))
                .background(Brush.verticalGradient(listOf(color.copy(alpha = 0.22f), color.copy(alpha = 0.08f))))
                .border(1.dp, color.copy(alpha = 0.35f), RoundedCornerShape(22.dp))
                .clickable(onClickLabel = "Punto para $nombres", onClick = onClick)
                .padding(horizontal = 16.dp, vertical = 10.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // A single ellipsized line keeps long names from taking height away from the score.
        Text(
            text = nombres.uppercase(),
            color = SportyColors.ink,
            fontSize = 22.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = barlowCondensed,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
        // Weight 1 gives this box whatever column height the names line leaves over, and maxHeight
        // measures that space.
        BoxWithConstraints(
            modifier = Modifier.fillMaxWidth().weight(1f),
            contentAlignment = Alignment.Center,
            propagateMinConstraints = false,
        ) {
            // Los puntos ocupan el hueco disponible: el 95 % del alto o el ancho repartido
            // entre las cifras, lo que sea menor.
            val txt = puntos.toString()
            val porAlto = maxHeight * 0.95f
            // The divisor is floored at 1, so one or two digits get the full width and only longer
            // scores shrink. With a width of 200 dp, "15" allows 200 dp and "105" allows about 133
            // dp.
            val porAncho = maxWidth / (txt.length * 0.5f).coerceAtLeast(1f)
            // Converting through the current density keeps the score at the computed dp size,
            // whatever font scale the user has set.
            val tam = with(LocalDensity.current) { min(porAlto, porAncho).toSp() }
            // Setting the line height to the font size keeps the line no taller than the space
            // measured for it.
            Text(
                text = txt,
                color = SportyColors.ink,
                fontSize = tam,
                fontWeight = FontWeight.ExtraBold,
                fontFamily = barlowCondensed,
                lineHeight = tam,
                maxLines = 1,
            )
        }
    }
}
