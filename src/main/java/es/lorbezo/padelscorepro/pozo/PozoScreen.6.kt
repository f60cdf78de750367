package es.lorbezo.padelscorepro.pozo

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import es.lorbezo.padelscorepro.ui.theme.SportyColors
import es.lorbezo.padelscorepro.ui.theme.barlowCondensed

// One row of the pozo ranking: position, the pair's name, its record and its points.
// The first place is highlighted in gold.
@Composable
fun FilaRankingPozo(pos: Int, f: PozoRankingFila) {
    // pos is zero-based. Only the first three positions get their own colour, and every later
    // position falls back to ink3.
    val colorPos = when (pos) {
        0 -> SportyColors.gold
        1 -> Color(0xFFC7D0DB)
        2 -> Color(0xFFD08B57)
        else -> SportyColors.ink3
    }
    // Clipping comes before the background so the fill follows the rounded corners. Every row gets
    // a 1 dp border, transparent unless first, so all rows keep the same size.
    Row(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(if (pos == 0) SportyColors.gold.copy(alpha = 0.16f) else SportyColors.surface)
            .border(
                1.dp,
                if (pos == 0) SportyColors.gold.copy(alpha = 0.5f) else Color.Transparent,
                RoundedCornerShape(16.dp),
            )
            .padding(horizontal = 14.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The fixed 36 dp width keeps names aligned whether the position has one or two digits.
        Text(
            "${pos + 1}",
            color = colorPos,
            fontSize = 28.sp,
            fontWeight = FontWeight.ExtraBold,
            fontFamily = barlowCondensed,
            modifier = Modifier.width(36.dp),
        )
        // The weight gives this column all leftover width, pinning the points to the right edge.
        Column(Modifier.weight(1f)) {
            Text(
                f.nombre,
                color = SportyColors.ink,
                fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // Reads, for example, "3 de 5 ganados · 42-30".
            Text(
                "${f.ganados} de ${f.jugados} ganados · ${f.puntosFavor}-${f.puntosContra}",
                color = SportyColors.ink2,
                fontSize = 12.sp,
            )
        }
        Text(
            "${f.puntosRanking}",
            color = if (pos == 0) SportyColors.gold else SportyColors.ink,
            fontSize = 26.sp,
            fontWeight = FontWeight.ExtraBold,
            fontFamily = barlowCondensed,
        )
        Text(" pts", color = SportyColors.ink3, fontSize = 12.sp)
    }
}
