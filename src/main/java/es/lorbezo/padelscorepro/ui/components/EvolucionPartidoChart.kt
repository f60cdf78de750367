/*
 * Draws a point-by-point score chart for a saved match: a title, a legend with each team's colour
 * dot and name, and a canvas with two lines. The winner of each point comes from ganadoresPorPunto
 * and is turned into two running totals that start at 0. Both lines share one vertical scale. The
 * canvas maps each point's index to x and its total to y.
 */
package es.lorbezo.padelscorepro.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import es.lorbezo.padelscorepro.data.PartidoGuardado
import es.lorbezo.padelscorepro.data.ganadoresPorPunto
import es.lorbezo.padelscorepro.ui.theme.SportyColors

/**
 * Gráfica de evolución del marcador punto a punto.
 * Dos líneas (cyanPP equipo 1, teamB equipo 2) acumulando los puntos ganados.
 * Con menos de 2 puntos registrados no se renderiza.
 */
@Composable
fun EvolucionPartidoChart(p: PartidoGuardado) {
    // Keyed on p, so the winners list is rebuilt only when the match changes; the running totals
    // below are rebuilt on every recomposition.
    val ganadores = remember(p) { ganadoresPorPunto(p) }
    if (ganadores.size < 2) return
    var acumE1 = 0
    var acumE2 = 0
    val datosE1 = ArrayList<Int>(ganadores.size + 1)
    val datosE2 = ArrayList<Int>(ganadores.size + 1)
    datosE1.add(0); datosE2.add(0)
    // Any winner value other than 1 counts for team 2. For example, winners [1,2,1] give datosE1
    // [0,1,1,2] and datosE2 [0,0,1,1]; each list has ganadores.size + 1 entries.
    ganadores.forEach { g -> if (g == 1) acumE1++ else acumE2++; datosE1.add(acumE1); datosE2.add(acumE2) }
    // Both lines share this maximum so their heights can be compared; the floor of 1 keeps the
    // divisor in the y mapping non-zero.
    val maxVal = maxOf(acumE1, acumE2, 1)
    Column(
        horizontalAlignment = Alignment.Start,
        verticalArrangement = Arrangement.Top,
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 8.dp, bottom = 4.dp)
    ) {
        Text("EVOLUCIÓN DEL PARTIDO", color = Color.White, fontWeight = FontWeight.Bold, fontSize = 12.sp)
        Spacer(Modifier.height(6.dp))
        Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically, modifier = Modifier.padding(end = 12.dp)) {
                Spacer(Modifier.size(10.dp).clip(CircleShape).background(SportyColors.CyanPP))
                Spacer(Modifier.width(4.dp))
                Text(p.equipo1, color = Color.White.copy(alpha = 0.8f), fontSize = 11.sp)
            }
            Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                Spacer(Modifier.size(10.dp).clip(CircleShape).background(SportyColors.TeamB))
                Spacer(Modifier.width(4.dp))
                Text(p.equipo2, color = Color.White.copy(alpha = 0.8f), fontSize = 11.sp)
            }
        }
        Spacer(Modifier.height(6.dp))
        Canvas(modifier = Modifier.fillMaxWidth().height(120.dp).background(SportyColors.DarkRow)) {
            val n = datosE1.size
            // Keeps n - 1 a positive divisor for the x mapping.
            if (n < 2) return@Canvas
            val w = size.width
            val h = size.height
            // Inset on every side so the round line caps at the edges are not clipped.
            val pad = 8.dp.toPx()
            val plotW = w - pad * 2
            val plotH = h - pad * 2

            fun puntoOffset(i: Int, vals: List<Int>): Offset {
                // With n = 4 and plotW = 300, index 2 lands at pad + 200.
                val x = pad + (plotW * i / (n - 1))
                // Inverted so 0 sits at the bottom edge and maxVal at the top; with vals[i] = 1,
                // maxVal = 2 and plotH = 100, y = pad + 50.
                val y = pad + (plotH - (plotH * vals[i] / maxVal))
                return Offset(x, y)
            }

            fun dibujarLinea(vals: List<Int>, color: Color) {
                for (i in 0 until n - 1) {
                    // Draws n - 1 segments, one per consecutive pair; round caps hide the seams
                    // between them.
                    drawLine(color, puntoOffset(i, vals), puntoOffset(i + 1, vals), strokeWidth = 4f, cap = StrokeCap.Round)
                }
            }

            dibujarLinea(datosE1, SportyColors.CyanPP)
            // Drawn second, so team 2's line covers team 1's where they overlap.
            dibujarLinea(datosE2, SportyColors.TeamB)
        }
    }
}
