/*
 * Renders the end-of-match summary for a saved PartidoGuardado: a winner panel, a panel of
 * per-team statistic bars, the evolution chart and a row of action buttons. ResumenPartidoView
 * places the two panels side by side when wider than 600dp and stacks them otherwise. PanelGanador
 * works out the winner from sets, then games, and PanelEstadisticas draws one FilaComparada per
 * statistic. The action row hands text sharing and closing to the caller's callbacks and builds a
 * PDF through descargarReportePdf. When ProManager.isPro is true, it also writes a PDF into the
 * cache directory and passes it to enviarReporte on the IO dispatcher, guarded by a sending flag
 * that the button content also reads.
 */
package es.lorbezo.padelscorepro.ui.components

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.*
import androidx.compose.runtime.*
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import es.lorbezo.padelscorepro.R
import es.lorbezo.padelscorepro.data.PartidoGuardado
import es.lorbezo.padelscorepro.pro.ProManager
import es.lorbezo.padelscorepro.reporting.descargarReportePdf
import es.lorbezo.padelscorepro.ui.theme.SportyColors
import es.lorbezo.padelscorepro.ui.theme.barlowCondensed
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * The close label is lowercased and then gets its first character uppercased, so "CERRAR" or
 * "cerrar" both show as "Cerrar".
 */
@Composable
fun ResumenPartidoView(
    p: PartidoGuardado,
    onShare: () -> Unit,
    onClose: () -> Unit,
    textoCerrar: String
) {
    // Read once per composition and used both as a key for the remembered click lambdas and as the
    // Toast context.
    val context = LocalContext.current
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(SportyColors.Night)
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 20.dp, vertical = 16.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Top
    ) {
        BoxWithConstraints(modifier = Modifier.fillMaxWidth()) {
            // maxWidth is the width constraint BoxWithConstraints receives, so exactly 600dp still
            // takes the stacked branch.
            if (maxWidth > 600.dp) {
                // The verticalScroll parent gives unbounded height, so IntrinsicSize.Min sets a
                // bounded row height from the taller panel; that is what lets fillMaxHeight on the
                // winner panel stretch to match the statistics column.
                Row(
                    modifier = Modifier.fillMaxWidth().height(IntrinsicSize.Min),
                    horizontalArrangement = Arrangement.spacedBy(16.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // Weights split the width left after the 16dp gap, about 42% for the winner
                    // and 58% for the statistics.
                    PanelGanador(p, modifier = Modifier.weight(0.42f).fillMaxHeight())
                    PanelEstadisticas(p, modifier = Modifier.weight(0.58f))
                }
            } else {
                // EN MÓVIL: Ganador arriba, estadísticas debajo (en columna)
                Column(
                    modifier = Modifier.fillMaxWidth(),
                    verticalArrangement = Arrangement.spacedBy(16.dp),
                    horizontalAlignment = Alignment.Start
                ) {
                    PanelGanador(p, modifier = Modifier.fillMaxWidth())
                    PanelEstadisticas(p, modifier = Modifier.fillMaxWidth())
                }
            }
        }

        Spacer(Modifier.height(12.dp))

        // Gráfica de evolución del partido
        EvolucionPartidoChart(p)

        Spacer(Modifier.height(20.dp))

        // Fila de acciones
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top
        ) {
            Button(
                onClick = onShare,
                modifier = Modifier.weight(1f).height(52.dp),
                shape = RoundedCornerShape(14.dp),
                colors = ButtonDefaults.buttonColors(containerColor = SportyColors.Raised, contentColor = SportyColors.Ink),
                content = { Text("Texto", fontWeight = FontWeight.SemiBold) }
            )
            // The outer braces are remember's block and the inner ones are the lambda it keeps,
            // rebuilt only when context or p change; this call passes no file, and whatever
            // message it reports is shown as a long Toast.
            val onPdf = remember(context, p) {{
                descargarReportePdf(
                    context,
                    p
                ) { mensaje: String -> Toast.makeText(context, mensaje, Toast.LENGTH_LONG).show() }
            }}
            Button(
                onClick = onPdf,
                modifier = Modifier.weight(1f).height(52.dp),
                shape = RoundedCornerShape(14.dp),
                colors = ButtonDefaults.buttonColors(containerColor = SportyColors.Raised, contentColor = SportyColors.Ink),
                content = { Text("PDF", fontWeight = FontWeight.SemiBold) }
            )
            // The check runs at composition, so the Web button appears or disappears only on
            // recomposition. With it, the row weights sum to 4.4 and the close button gets
            // 1.4/4.4, about 32% of the width; without it, 1.4/3.4, about 41%.
            if (ProManager.isPro(context)) {
                // This flag blocks repeated taps while a report is being built. It is cleared here
                // only when generation fails; on success it is handed to enviarReporte still set to
                // true.
                val enviando = remember { mutableStateOf(false) }
                // The scope belongs to this composition, so leaving the screen cancels a send
                // still running in it.
                val scope = rememberCoroutineScope()

                // enviando is not a key, but it is the same remembered state object, so the kept
                // lambda always reads its current value.
                val onEnviar = remember(context, p, scope) {{
                    // Taps arriving while the flag is true do nothing, so only one report is built
                    // at a time.
                    if (!enviando.value) {
                        enviando.value = true

                        // Generamos el informe en un archivo temporal en caché
                        val temporal = File(context.cacheDir, "reporte_${System.currentTimeMillis()}.pdf")
                        // Only the exact string "OK" counts as success. Any other result is
                        // treated as failure, and the returned text itself is not shown.
                        descargarReportePdf(context, p, temporal) { resultadoPdf: String ->
                            if (resultadoPdf == "OK") {
                                // Solo si se generó bien, seguimos en segundo plano
                                scope.launch(Dispatchers.IO) {
                                    // The file and the still-true flag go to enviarReporte, which
                                    // runs on Dispatchers.IO and so stays off the main thread.
                                    enviarReporte(context, temporal, enviando)
                                }
                            } else {
                                // SI NO SE GENERÓ:
                                enviando.value = false
                                // Clearing the flag first restores the "Web" label and re-enables
                                // the guard in onEnviar for a retry.
                                Toast.makeText(context, "No se pudo generar el informe", Toast.LENGTH_LONG).show()
                            }
                        }
                    }
                }}

                // While the flag is true the content swaps to a 20dp spinner inside the same 52dp
                // button. onClick stays attached, so the guard lives in onEnviar.
                Button(

                    onClick = onEnviar,
                    modifier = Modifier.weight(1f).height(52.dp),
                    shape = RoundedCornerShape(14.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = SportyColors.Raised, contentColor = SportyColors.Ink
                    ),
                    content = {
                         if (enviando.value) {CircularProgressIndicator(modifier = Modifier.size(20.dp), color = SportyColors.Ink, strokeWidth = 2.dp)} else {Text("Web", fontWeight = FontWeight.SemiBold, maxLines = 1)}
                    }
                )
            }
            Button(
                onClick = onClose,
                modifier = Modifier.weight(1.4f).height(52.dp),
                shape = RoundedCornerShape(14.dp),
                colors = ButtonDefaults.buttonColors(containerColor = SportyColors.Ball, contentColor = SportyColors.BallInk),
                content = { Text(textoCerrar.lowercase().replaceFirstChar { it.uppercase() }, fontWeight = FontWeight.Bold, maxLines = 1) }
            )
        }
    }
}
/**
 * The caller's modifier is applied before the clip, gradient, border and padding, so its weight or
 * fillMaxHeight sizes the whole tinted card.
 */
@Composable
private fun PanelGanador(p: PartidoGuardado, modifier: Modifier) {
    // Ganador por sets y, si empatan, por juegos
    val ganador = when {
        // Sets decide first and games only break a set tie. Example: sets 1-1 and games 11-9 give
        // 1, while sets 2-1 give 1 whatever the games; 0 means an exact tie in both.
        p.setsE1 > p.setsE2 -> 1
        p.setsE2 > p.setsE1 -> 2
        p.juegosE1 > p.juegosE2 -> 1
        p.juegosE2 > p.juegosE1 -> 2
        else -> 0
    }

    // A tie uses the neutral Ink2 tint instead of either team colour.
    val color = when (ganador) {
        1 -> SportyColors.TeamA
        2 -> SportyColors.TeamB
        else -> SportyColors.Ink2
    }

    // Example: "6-4 / 3-6 / 7-5" gives ["6-4", "3-6", "7-5"]. Pieces without a hyphen are dropped,
    // so an empty resultado shows no set chips.
    val sets = p.resultado.split("/").map { it.trim() }.filter { it.contains("-") }

    // SpaceBetween pushes the duration and type footer to the bottom when the wide layout
    // stretches this card to the row height.
    Column(
        modifier = modifier
            .clip(RoundedCornerShape(20.dp))
            .background(Brush.linearGradient(listOf(color.copy(alpha = 0.22f), color.copy(alpha = 0.05f))))
            .border(1.dp, color.copy(alpha = 0.3f), RoundedCornerShape(20.dp))
            .padding(18.dp),
        verticalArrangement = Arrangement.SpaceBetween,
        horizontalAlignment = Alignment.Start
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(4.dp), horizontalAlignment = Alignment.Start) {
            Icono(R.drawable.ic_emoji_events_fill, SportyColors.Gold, size = 30.dp)

            Text(
                text = if (ganador == 0) "EMPATE" else "GANAN",
                color = SportyColors.Ink3,
                fontSize = 11.sp,
                fontWeight = FontWeight.Bold,
                letterSpacing = 1.4.sp
            )

            // Nombre del equipo ganador (ambos si hay empate)
            val nombreGanador = when(ganador) {
                // On a tie both names are shown, joined by a middle dot.
                1 -> p.equipo1
                2 -> p.equipo2
                else -> "${p.equipo1} · ${p.equipo2}"
            }

            Text(
                text = nombreGanador.uppercase(),
                color = SportyColors.Ink,
                fontSize = 30.sp,
                fontWeight = FontWeight.ExtraBold,
                fontFamily = barlowCondensed,
                lineHeight = 30.sp
            )

            // Sets con su color
            Row(
                modifier = Modifier.padding(top = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.Top
            ) {
                sets.forEach { set ->
                    val scores = set.split("-").map { it.trim().toIntOrNull() ?: 0 }
                    val s1 = scores.getOrElse(0) { 0 }
                    val s2 = scores.getOrElse(1) { 0 }
                    // El set se resalta si lo ganó el equipo ganador o si hay empate
                    val setColor = when {
                        (if (ganador == 2) s2 > s1 else s1 > s2) -> SportyColors.Ink
                        // This branch is reached only when the first test fails, so on a tie every
                        // chip is drawn in Ink, even one the first team lost. Example: with
                        // ganador 2, "6-4" fails the first test and falls through to Ink2.
                        ganador == 0 -> SportyColors.Ink
                        else -> SportyColors.Ink2
                    }

                    // Spaces are removed for display only, so "6 - 4" shows as "6-4".
                    Text(
                        text = set.replace(" ", ""),
                        modifier = Modifier
                            .clip(RoundedCornerShape(8.dp))
                            .background(SportyColors.Night.copy(alpha = 0.5f))
                            .padding(horizontal = 8.dp, vertical = 4.dp),
                        color = setColor,
                        fontSize = 22.sp,
                        fontWeight = FontWeight.ExtraBold,
                        fontFamily = barlowCondensed
                    )
                }
            }
        }

        // Datos al pie (Duración y Tipo)
        Row(
            modifier = Modifier.padding(top = 14.dp),
            horizontalArrangement = Arrangement.spacedBy(14.dp),
            verticalAlignment = Alignment.Top
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icono(R.drawable.ic_timer, SportyColors.Ink2, size = 16.dp)
                Spacer(Modifier.width(4.dp))
                Text(p.duracion, color = SportyColors.Ink2, fontSize = 12.5.sp)
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icono(R.drawable.ic_sports_score, SportyColors.Ink2, size = 16.dp)
                Spacer(Modifier.width(4.dp))
                // The match type is shown in sentence case, so "CLÁSICO" becomes "Clásico".
                val tituloMayus = p.tipoPartido.lowercase().replaceFirstChar { it.uppercase() }
                Text(tituloMayus, color = SportyColors.Ink2, fontSize = 12.5.sp)
            }
        }
    }
}
/**
 * Each team name takes half the header width and is cut with an ellipsis, keeping the names over
 * their own side of the bars below.
 */
@Composable
private fun PanelEstadisticas(p: PartidoGuardado, modifier: Modifier) {
    Column(modifier = modifier, verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.Start) {
        Row {
            Text(p.equipo1.uppercase(), color = SportyColors.TeamA, fontSize = 12.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f), letterSpacing = 1.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(p.equipo2.uppercase(), color = SportyColors.TeamB, fontSize = 12.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f), letterSpacing = 1.sp, textAlign = TextAlign.End, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        FilaComparada("Puntos ganados", p.ptsE1, p.ptsE2)
        FilaComparada("Juegos ganados", p.juegosE1, p.juegosE2)
        FilaComparada("Saques ganados", p.saquesGanadosE1, p.saquesGanadosE2)
        FilaComparada("Roturas de saque", p.breaksE1, p.breaksE2)
        // The comparison is an exact match on the uppercase, accented "CLÁSICO". Any other value,
        // including a different case, shows the decisive points row.
        if (p.tipoPartido != "CLÁSICO") {
            FilaComparada("Puntos decisivos", p.oroE1, p.oroE2)
        }
        FilaComparada("Sets", p.setsE1, p.setsE2)
    }
}

@Composable
private fun FilaComparada(titulo: String, v1: Int, v2: Int) {
    // The total is floored at 1 so a 0-0 row divides by 1 and draws empty bars instead of dividing
    // by zero. Example: 18 and 12 give a total of 30, so the bars fill 0.6 and 0.4 of their
    // halves.
    val total = (v1 + v2).coerceAtLeast(1).toFloat()
    Row(verticalAlignment = Alignment.CenterVertically) {
        // Both numbers use a fixed 40dp width, so the bar area has the same width on every row
        // whatever the digit count.
        Text(v1.toString(), color = SportyColors.Ink, fontSize = 20.sp, fontWeight = FontWeight.Bold, fontFamily = barlowCondensed, modifier = Modifier.width(40.dp), textAlign = TextAlign.Center)
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(5.dp), horizontalAlignment = Alignment.Start) {
            Text(
                text = titulo.uppercase(),
                modifier = Modifier.fillMaxWidth(), // <--- Asegura que use todo el ancho de la columna
                color = SportyColors.Ink2,
                fontSize = 11.sp,
                fontWeight = FontWeight.SemiBold,
                letterSpacing = 1.sp,
                textAlign = TextAlign.Center      // <--- Centra el texto internamente
            )
            Row(modifier = Modifier.fillMaxWidth().height(8.dp), horizontalArrangement = Arrangement.spacedBy(3.dp), verticalAlignment = Alignment.Top) {
                // Aligning team 1's bar to CenterEnd makes it grow leftwards from the middle,
                // mirroring team 2's CenterStart bar.
                Box(modifier = Modifier.weight(1f).fillMaxHeight().clip(RoundedCornerShape(4.dp)).background(SportyColors.Raised), contentAlignment = Alignment.CenterEnd) {
                    Box(modifier = Modifier.fillMaxHeight().fillMaxWidth(v1 / total).clip(RoundedCornerShape(4.dp)).background(SportyColors.TeamA))
                }
                Box(modifier = Modifier.weight(1f).fillMaxHeight().clip(RoundedCornerShape(4.dp)).background(SportyColors.Raised), contentAlignment = Alignment.CenterStart) {
                    Box(modifier = Modifier.fillMaxHeight().fillMaxWidth(v2 / total).clip(RoundedCornerShape(4.dp)).background(SportyColors.TeamB))
                }
            }
        }
        Text(v2.toString(), color = SportyColors.Ink, fontSize = 20.sp, fontWeight = FontWeight.Bold, fontFamily = barlowCondensed, modifier = Modifier.width(40.dp), textAlign = TextAlign.Center)
    }
}
