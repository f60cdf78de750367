/*
 * Draws the history rows for saved matches and saved pozos. Each public composable builds a grey
 * header line and a description of what deletion removes, then hands its body as a content lambda
 * to the private FilaHistorial. FilaHistorial makes the whole row open the detail through onVer.
 * It also keeps local state for a confirmation dialog, so onEliminar runs only after the user
 * confirms.
 */
package es.lorbezo.padelscorepro.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import es.lorbezo.padelscorepro.R
import es.lorbezo.padelscorepro.data.PartidoGuardado
import es.lorbezo.padelscorepro.pozo.PozoGuardado
import es.lorbezo.padelscorepro.ui.theme.SportyColors
import es.lorbezo.padelscorepro.ui.theme.barlowCondensed

/** Fila de un partido guardado: una línea por pareja con sus juegos en cada set; se resaltan
 *  el nombre de la pareja ganadora y los sets que ganó cada una. */
@Composable
fun FilaHistorialPartido(
    p: PartidoGuardado,
    onVer: () -> Unit,
    onEliminar: () -> Unit,
) {
    // Splits the result on "/" and keeps only the trimmed pieces that contain "-". For example,
    // "6-4 / 3-6 / 7-5" gives ["6-4", "3-6", "7-5"], and a piece without a hyphen adds no column.
    val setsStr = p.resultado.split("/").map { it.trim() }.filter { it.contains("-") }
    FilaHistorial(
        cabecera = "${p.fecha} · ${p.duracion} · ${p.tipoPartido.lowercase()}",
        queSeBorra = "el partido ${p.equipo1} contra ${p.equipo2}",
        onVer = onVer,
        onEliminar = onEliminar,
    ) {
        // Draws one line per team, where eq selects the name and the colour bar. The strict
        // comparison means that when setsE1 equals setsE2, neither name is shown as the winner.
        listOf(1, 2).forEach { eq ->
            val ganoElPartido = if (eq == 1) p.setsE1 > p.setsE2 else p.setsE2 > p.setsE1
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(Modifier.width(4.dp).height(18.dp).clip(RoundedCornerShape(2.dp))
                    .background(if (eq == 1) SportyColors.TeamA else SportyColors.TeamB))
                Spacer(Modifier.width(10.dp))
                // The weight lets the name fill the free width, so the fixed-width set columns
                // line up on the right in both lines.
                Text(if (eq == 1) p.equipo1 else p.equipo2, modifier = Modifier.weight(1f),
                    color = if (ganoElPartido) SportyColors.Ink else SportyColors.Ink2,
                    fontSize = 15.sp, fontWeight = FontWeight.SemiBold,
                    maxLines = 1, overflow = TextOverflow.Ellipsis)
                setsStr.forEach { s ->
                    val pares = s.split("-")
                    // Index eq - 1 holds this team's games and index 2 - eq holds the rival's. For
                    // "6-4", team 1 reads 6 against 4 and team 2 reads 4 against 6. A missing or
                    // non-numeric part becomes null and shows as an empty 24 dp cell, which keeps
                    // the columns aligned.
                    val mios = pares.getOrNull(eq - 1)?.trim()?.toIntOrNull()
                    val rival = pares.getOrNull(2 - eq)?.trim()?.toIntOrNull()
                    // A set's games are highlighted only when they are strictly more than the
                    // rival's; ties and unparsed values stay in Ink3.
                    Text(mios?.toString() ?: "",
                        modifier = Modifier.width(24.dp),
                        color = if (mios != null && rival != null && mios > rival)
                            SportyColors.Ink else SportyColors.Ink3,
                        fontSize = 18.sp, fontWeight = FontWeight.Bold, fontFamily = barlowCondensed,
                        textAlign = TextAlign.Center)
                }
            }
        }
    }
}

/** Fila de un pozo guardado: muestra al campeón (el primero del ranking). */
@Composable
fun FilaHistorialPozo(
    pg: PozoGuardado,
    onVer: () -> Unit,
    onEliminar: () -> Unit,
) {
    // The champion is the first ranking entry. With an empty ranking it shows "—", and the same
    // text goes into the deletion message.
    val campeon = pg.ranking.firstOrNull()?.nombre ?: "—"
    FilaHistorial(
        cabecera = "${pg.fecha} · ${pg.numJugadores} jugadores · ${pg.partidosJugados} partidos",
        queSeBorra = "el pozo ganado por $campeon",
        onVer = onVer,
        onEliminar = onEliminar,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icono(R.drawable.ic_emoji_events_fill, SportyColors.Gold, 20.dp)
            Spacer(Modifier.width(8.dp))
            Text(campeon, color = SportyColors.Ink, fontSize = 16.sp, fontWeight = FontWeight.SemiBold,
                maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
    }
}

/** Esqueleto común de las filas del historial: cabecera de texto gris + [contenido] + botón de
 *  borrar con confirmación. Al tocar la fila entera se ve el detalle. */
@Composable
private fun FilaHistorial(
    cabecera: String,
    onVer: () -> Unit,
    onEliminar: () -> Unit,
    queSeBorra: String,
    contenido: @Composable () -> Unit,
) {
    // Kept with remember, so each row has its own dialog flag across recompositions.
    var confirmar by remember { mutableStateOf(false) }
    // Because clickable comes after clip and before padding, the tap area and ripple cover the
    // whole rounded row, including the padding.
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(SportyColors.Surface)
            .clickable(onClick = onVer, onClickLabel = "Ver detalle")
            .padding(start = 14.dp, end = 4.dp, top = 12.dp, bottom = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text(cabecera, color = SportyColors.Ink3, fontSize = 11.5.sp,
                maxLines = 1, overflow = TextOverflow.Ellipsis)
            contenido()
        }
        // The delete button only raises the flag; nothing is removed until the dialog is
        // confirmed.
        BotonIcono(R.drawable.ic_delete, "Eliminar", onClick = { confirmar = true },
            tint = SportyColors.Ink3)
    }
    // Dismissing the dialog, whether by tapping outside or by Cancel, only clears the flag.
    // Confirm clears it before calling onEliminar.
    if (confirmar) AlertDialog(
        onDismissRequest = { confirmar = false },
        title = { Text("¿Eliminar esto?") },
        text = { Text("Se borrará $queSeBorra. No se puede deshacer.") },
        confirmButton = { TextButton(onClick = { confirmar = false; onEliminar() }) { Text("Eliminar") } },
        dismissButton = { TextButton(onClick = { confirmar = false }) { Text("Cancelar") } },
    )
}
