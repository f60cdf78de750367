package es.lorbezo.padelscorepro.pozo

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Divider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import es.lorbezo.padelscorepro.R
import es.lorbezo.padelscorepro.ui.components.BotonIcono
import es.lorbezo.padelscorepro.ui.theme.SportyColors
import es.lorbezo.padelscorepro.ui.theme.barlowCondensed

// Content of the ranking card: a header with the title and a close button,
// then a scrollable list of standings with position, name, record and points.
@Composable
private fun ColumnScope.RankingCardContent(
    mostrandoRanking: MutableState<Boolean>,
    ranking: List<PozoRankingFila>
) {
    Column(modifier = Modifier.fillMaxSize().padding(16.dp)) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text("CLASIFICACIÓN", Modifier.weight(1f), color = SportyColors.ink, fontSize = 26.sp, fontFamily = barlowCondensed, fontWeight = FontWeight.ExtraBold)
            // Closing only clears the shared flag; whoever reads it hides the card.
            BotonIcono(R.drawable.ic_close, "Cerrar", { mostrandoRanking.value = false }, tint = SportyColors.ink2)
        }
        // weight(1f) gives the list the height left under the header, so it scrolls on its own
        // while the header stays fixed. An empty ranking shows only the header.
        Column(Modifier.fillMaxWidth().weight(1f).verticalScroll(rememberScrollState())) {
            ranking.forEachIndexed { index, fila ->
                Row(Modifier.fillMaxWidth().padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                    // Position comes only from list order, so the list must arrive already sorted;
                    // nothing is sorted here. Index 0 shows as "1."
                    Text("${index + 1}.", Modifier.width(32.dp), color = SportyColors.cyanPP, fontWeight = FontWeight.Bold)
                    Column(Modifier.weight(1f)) {
                        Text(fila.nombre, color = Color.White, fontWeight = FontWeight.Bold)
                        // For example, 3 won of 5 played with 42 for and 30 against reads "3/5
                        // ganados · 42-30".
                        Text("${fila.ganados}/${fila.jugados} ganados · ${fila.puntosFavor}-${fila.puntosContra}", color = Color.White.copy(alpha = 0.5f), fontSize = 11.sp)
                    }
                    Text(fila.puntosRanking.toString(), color = SportyColors.yellowLine, fontSize = 18.sp, fontWeight = FontWeight.Black)
                }
                // Every row is followed by a divider, including the last.
                Divider(color = Color.White.copy(alpha = 0.1f))
            }
        }
    }
}
