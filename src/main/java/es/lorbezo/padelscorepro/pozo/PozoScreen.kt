/*
 * Runs a whole pozo on one Compose screen, from setting it up to its final ranking. A single
 * EstadoPozo is held in a MutableState, and every helper here reads it and replaces it with a
 * modified copy. Setup moves through configStep 0 to 3 until generarCalendarioPozo builds the list
 * of matches. Each round then goes from not started, to enJuego, to partidoAcabado, and setting
 * pozoTerminado shows the final ranking. Every new state is saved through PozoManager and reported
 * through onEstadoCambiado. Taps, the external trigger counters and a one-second timer loop all
 * feed the same scoring helpers, which give feedback through hablar and vibrar.
 */
package es.lorbezo.padelscorepro.pozo

import android.content.Context
import android.media.AudioManager
import android.media.ToneGenerator
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import es.lorbezo.padelscorepro.ui.components.CampoTextoJugador
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.ui.draw.clip
import es.lorbezo.padelscorepro.data.NombresManager
import es.lorbezo.padelscorepro.ui.theme.SportyColors
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Divider
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import es.lorbezo.padelscorepro.R
import es.lorbezo.padelscorepro.ui.components.BotonIcono
import es.lorbezo.padelscorepro.ui.theme.barlowCondensed
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.material3.TextButton
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.min
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.material3.AlertDialog
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import es.lorbezo.padelscorepro.reporting.compartirResumenPozo
import es.lorbezo.padelscorepro.ui.components.Ayuda
import es.lorbezo.padelscorepro.ui.components.BarraPasos
import es.lorbezo.padelscorepro.ui.components.BotonPrincipal
import es.lorbezo.padelscorepro.ui.components.BotonSecundario
import es.lorbezo.padelscorepro.ui.components.EtiquetaGrupo
import es.lorbezo.padelscorepro.ui.components.OpcionDescrita
import es.lorbezo.padelscorepro.ui.components.PieNavegacion
import es.lorbezo.padelscorepro.ui.components.TituloPantalla
import kotlinx.coroutines.delay
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Plays a tone on the music stream and vibrates. Any failure while creating or starting the tone
 * is logged and swallowed, so vibrar runs even when audio fails.
 */
private fun sonarBocina(vibrar: () -> Unit) {
    try {
        val tg = ToneGenerator(AudioManager.STREAM_MUSIC, 100)
        // startTone returns at once while the tone keeps playing for 1200 ms, so the generator
        // cannot be released here.
        tg.startTone(53, 1200)
        // The release is posted to the main looper 1600 ms later, after the 1200 ms tone has
        // ended, and any error during release is ignored.
        Handler(Looper.getMainLooper()).postDelayed({ try { tg.release() } catch (e: Exception) {} }, 1600L)
    } catch (e: Exception) { Log.e("Pozo", "Error en bocina", e) }
    vibrar()
}

/**
 * Falls back to a 1-based default when the index is past the stored names. For example, index 5
 * with only four names gives "Jugador 6".
 */
private fun nombreDe(pozo: MutableState<EstadoPozo>, i: Int): String =
    pozo.value.nombres.getOrElse(i) { "Jugador ${i + 1}" }

/**
 * Turns a pair's player indices into one label. For example, [0, 3] with no stored names gives
 * "Jugador 1 / Jugador 4".
 */
private fun nombresDe(pozo: MutableState<EstadoPozo>, l: List<Int>): String =
    l.joinToString(" / ") { nombreDe(pozo, it) }

/**
 * Closes the current match by writing the live score into the entry at rondaActual. The stored
 * entry is a copy of p with jugado set, so the match read by the caller is what gets saved. With a
 * null match the function returns before changing anything.
 */
private fun finalizarPartido(
    partidoActual: PozoPartido?,
    hablar: (String) -> Unit,
    pozo: MutableState<EstadoPozo>,
    vibrar: () -> Unit
) {
    val p = partidoActual ?: return
    val actualizados = pozo.value.partidos.toMutableList().also {
        it[pozo.value.rondaActual] = p.copy(
            puntosA  = pozo.value.puntosA,
            puntosB  = pozo.value.puntosB,
            jugado  = true
        )
    }
    // partidoAcabado with enJuego false makes the screen show the result cards and round buttons.
    // It also makes sumarPuntoPozo and rectificarPozo ignore further input, and it stops the timer
    // loop on its next check.
    pozo.value = pozo.value.copy(partidos = actualizados, partidoAcabado = true, enJuego = false)
    sonarBocina(vibrar)
    // Equal scores give null and the tie announcement, for example 7-7 when a timed match runs
    // out.
    val ganador = when {
        pozo.value.puntosA > pozo.value.puntosB -> nombresDe(pozo, p.equipoA)
        pozo.value.puntosB > pozo.value.puntosA -> nombresDe(pozo, p.equipoB)
        else -> null
    }
    hablar(if (ganador != null) "Partido acabado. Ganan $ganador" else "Partido acabado. Empate")
}

private fun notificarEstado(
    onEstadoCambiado: (Boolean, Boolean, Boolean, Boolean) -> Unit,
    pozoJugando: Boolean,
    pozo: MutableState<EstadoPozo>
) {
    // The flags are passed in the order of onEstadoCambiado's parameters: playing, configuring,
    // camera, voice.
    onEstadoCambiado(pozoJugando, pozo.value.configurando, pozo.value.usarCamara, pozo.value.usarVoz)
}

/**
 * Returns a dispose result with no cleanup, because the saving effect has nothing to undo when its
 * key changes.
 */
private fun DisposableEffectScope.alDesmontar(): DisposableEffectResult = onDispose { }

/**
 * Adds one point to team 1 (A) or team 2 (B) and appends the team number to
 * historialPuntosPartido, so that undo can find the latest point. It then vibrates and either ends
 * the match or speaks the score. Input that arrives before EMPEZAR or after the match has ended is
 * dropped.
 */
private fun sumarPuntoPozo(
    vibrar: () -> Unit,
    hablar: (String) -> Unit,
    pozo: MutableState<EstadoPozo>,
    partidoActual: PozoPartido?,
    equipo: Int
) {
    if (!pozo.value.enJuego || pozo.value.partidoAcabado) return
    val nA = if (equipo == 1) pozo.value.puntosA + 1 else pozo.value.puntosA
    val nB = if (equipo == 2) pozo.value.puntosB + 1 else pozo.value.puntosB
    pozo.value = pozo.value.copy(puntosA = nA, puntosB = nB, historialPuntosPartido = pozo.value.historialPuntosPartido + equipo)
    vibrar()
    // En partidos a tiempo no se acaba por puntos
    if (!pozo.value.aTiempo && (nA >= pozo.value.puntosParaGanar || nB >= pozo.value.puntosParaGanar)) {
        finalizarPartido(partidoActual, hablar, pozo, vibrar)
    } else {
        hablar("$nA - $nB")
    }
}

/**
 * Undoes the latest point of either team, using the last history entry. An entry of 1 lowers A,
 * and anything else lowers B. Nothing happens with an empty history, before play or after the
 * match has ended, and scores are kept at zero or above.
 */
private fun rectificarPozo(
    vibrar: () -> Unit,
    hablar: (String) -> Unit,
    pozo: MutableState<EstadoPozo>
) {
    if (!pozo.value.enJuego || pozo.value.partidoAcabado) return
    val last = pozo.value.historialPuntosPartido.lastOrNull() ?: return
    val nuevo = if (last == 1) pozo.value.copy(
        puntosA = (pozo.value.puntosA - 1).coerceAtLeast(0),
        historialPuntosPartido = pozo.value.historialPuntosPartido.dropLast(1)
    ) else pozo.value.copy(
        puntosB = (pozo.value.puntosB - 1).coerceAtLeast(0),
        historialPuntosPartido = pozo.value.historialPuntosPartido.dropLast(1)
    )
    pozo.value = nuevo
    vibrar()
    hablar("Rectificado. ${nuevo.puntosA} - ${nuevo.puntosB}")
}

/**
 * During setup, steps back one step. From the first step it deletes the saved pozo and leaves, so
 * the next opening starts fresh.
 */
private fun salirOAtras(
    context: Context,
    onSalir: () -> Unit,
    pozo: MutableState<EstadoPozo>
) {
    if (pozo.value.configStep > 0) {
        pozo.value = pozo.value.copy(configStep = pozo.value.configStep - 1)
    } else {
        PozoManager.borrar(context)
        onSalir()
    }
}

/**
 * The player count cannot drop below 4; at the limit the tap does nothing.
 */
private fun quitarJugador(pozo: MutableState<EstadoPozo>) {
    if (pozo.value.numJugadores > 4)
        pozo.value = pozo.value.copy(numJugadores = pozo.value.numJugadores - 1)
}

/**
 * The player count cannot rise above 12; at the limit the tap does nothing.
 */
private fun anadirJugador(pozo: MutableState<EstadoPozo>) {
    if (pozo.value.numJugadores < 12)
        pozo.value = pozo.value.copy(numJugadores = pozo.value.numJugadores + 1)
}

/**
 * Shows one name field per player. The change handler is remembered per index and reads pozo.value
 * when it runs, so it edits the latest names rather than the ones from the composition that
 * created it.
 */
@Composable
private fun ColumnScope.CamposJugadores(
    sugerencias: List<String>,
    pozo: MutableState<EstadoPozo>
) {
    Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.Top) {
        for (i in 0 until pozo.value.numJugadores) {
            // Missing entries show as empty fields. The "Jugador N" default is only applied when
            // leaving this step.
            val valor = pozo.value.nombres.getOrElse(i) { "" }
            CampoTextoJugador(
                value = valor,
                onValueChange = remember(i) {
                    { nuevo: String ->
                        val l = pozo.value.nombres.toMutableList()
                        // Pads the list before writing index i. For example, typing into field 3
                        // while only two names are stored does not go out of range.
                        while (l.size < pozo.value.numJugadores) l.add("")
                        l[i] = nuevo
                        pozo.value = pozo.value.copy(nombres = l)
                    }
                },
                label = "Jugador ${i + 1}",
                sugerencias = sugerencias
            )
        }
    }
}

private fun activarATiempo(pozo: MutableState<EstadoPozo>) {
    pozo.value = pozo.value.copy(aTiempo = true)
}

private fun desactivarATiempo(pozo: MutableState<EstadoPozo>) {
    pozo.value = pozo.value.copy(aTiempo = false)
}

/**
 * Minutes per match stay within 3..45.
 */
private fun bajarMinutosPorPartido(pozo: MutableState<EstadoPozo>) {
    if (pozo.value.minutosPorPartido > 3) pozo.value = pozo.value.copy(minutosPorPartido = pozo.value.minutosPorPartido - 1)
}

private fun subirMinutosPorPartido(pozo: MutableState<EstadoPozo>) {
    if (pozo.value.minutosPorPartido < 45) pozo.value = pozo.value.copy(minutosPorPartido = pozo.value.minutosPorPartido + 1)
}

/**
 * Points to win stay within 4..50.
 */
private fun bajarPuntosParaGanar(pozo: MutableState<EstadoPozo>) {
    if (pozo.value.puntosParaGanar > 4) pozo.value = pozo.value.copy(puntosParaGanar = pozo.value.puntosParaGanar - 1)
}

private fun subirPuntosParaGanar(pozo: MutableState<EstadoPozo>) {
    if (pozo.value.puntosParaGanar < 50) pozo.value = pozo.value.copy(puntosParaGanar = pozo.value.puntosParaGanar + 1)
}

/**
 * The camera flag is saved with the state and reported by PozoScreen's saving effect through
 * onEstadoCambiado.
 */
private fun activarCamara(pozo: MutableState<EstadoPozo>) {
    pozo.value = pozo.value.copy(usarCamara = true)
}

private fun desactivarCamara(pozo: MutableState<EstadoPozo>) {
    pozo.value = pozo.value.copy(usarCamara = false)
}

/**
 * The voice flag travels the same way as the camera flag: saved with the state and reported by the
 * effect.
 */
private fun activarVoz(pozo: MutableState<EstadoPozo>) {
    pozo.value = pozo.value.copy(usarVoz = true)
}

private fun desactivarVoz(pozo: MutableState<EstadoPozo>) {
    pozo.value = pozo.value.copy(usarVoz = false)
}

// Pads the names list to the number of players and moves to the names step
private fun ajustarNombresJugadores(pozo: MutableState<EstadoPozo>) {
    val nombres = pozo.value.nombres.toMutableList()
    while (nombres.size < pozo.value.numJugadores) nombres.add("")
    // Padding followed by take makes the list exactly numJugadores long. Two names with four
    // players gain two empty strings, and six names with four players keep the first four.
    pozo.value = pozo.value.copy(
        configStep = 1,
        nombres = nombres.take(pozo.value.numJugadores)
    )
}

private fun irAPasoJugadores(pozo: MutableState<EstadoPozo>) {
    pozo.value = pozo.value.copy(configStep = 0)
}

// Empty names get a default "Jugador N" before being saved
private fun guardarNombresJugadores(context: Context, pozo: MutableState<EstadoPozo>) {
    // Trimming happens before the default is applied, so a name made only of spaces also becomes
    // "Jugador N".
    val guardados = (0 until pozo.value.numJugadores).map { i ->
        pozo.value.nombres.getOrElse(i) { "" }.trim()
            .ifEmpty { "Jugador ${i + 1}" }
    }
    // The final names go to NombresManager, the same manager PozoScreen asks for its suggestion
    // list. They also replace nombres in the state, so the summary and the matches show the
    // defaults.
    NombresManager.guardarNombres(context, guardados)
    pozo.value = pozo.value.copy(configStep = 2, nombres = guardados)
}

private fun irAPasoNombres(pozo: MutableState<EstadoPozo>) {
    pozo.value = pozo.value.copy(configStep = 1)
}

private fun irAPasoResumen(pozo: MutableState<EstadoPozo>) {
    pozo.value = pozo.value.copy(configStep = 3)
}

private fun irAPasoReglas(pozo: MutableState<EstadoPozo>) {
    pozo.value = pozo.value.copy(configStep = 2)
}

/**
 * Leaves setup with a fresh calendar from PozoEngine for the chosen player count. It resets the
 * round, the scores and the end flags, so play starts at the first match before EMPEZAR.
 */
private fun generarCalendarioPozo(pozo: MutableState<EstadoPozo>) {
    val calendario = PozoEngine.generarCalendario(pozo.value.numJugadores)
    pozo.value = pozo.value.copy(
        configurando = false,
        partidos = calendario,
        rondaActual = 0,
        enJuego = false,
        puntosA = 0,
        puntosB = 0,
        partidoAcabado = false,
        pozoTerminado = false
    )
}

/**
 * Deletes the saved pozo before leaving, so PozoScreen's load on the next opening finds nothing
 * and starts from a new EstadoPozo.
 */
private fun borrarPozoYSalir(context: Context, onSalir: () -> Unit) {
    PozoManager.borrar(context)
    onSalir()
}

private fun mostrarRanking(mostrandoRanking: MutableState<Boolean>) {
    mostrandoRanking.value = true
}

private fun pedirConfirmarSalir(confirmarSalir: MutableState<Boolean>) {
    confirmarSalir.value = true
}

/**
 * Moves to the next match and clears its scores and end flag. The screen only offers this while
 * rondaActual is below the last index, which keeps rondaActual inside partidos.
 */
private fun siguienteRonda(pozo: MutableState<EstadoPozo>) {
    pozo.value = pozo.value.copy(
        rondaActual = pozo.value.rondaActual + 1,
        enJuego = false,
        puntosA = 0,
        puntosB = 0,
        partidoAcabado = false
    )
}

/**
 * This flag switches the screen to the final ranking and starts the effect that saves the pozo to
 * the history.
 */
private fun finalizarPozo(pozo: MutableState<EstadoPozo>) {
    pozo.value = pozo.value.copy(pozoTerminado = true)
}

/**
 * Starts the match at 0-0 with an empty point history. It records the start time that both the
 * timer loop and the countdown measure from.
 */
private fun empezarPartido(hablar: (String) -> Unit, pozo: MutableState<EstadoPozo>) {
    pozo.value = pozo.value.copy(
        enJuego = true,
        tiempoInicio = System.currentTimeMillis(),
        puntosA = 0,
        puntosB = 0,
        historialPuntosPartido = emptyList()
    )
    hablar("Empieza el partido")
}

private fun sumarPunto(
    esA: Boolean,
    vibrar: () -> Unit,
    hablar: (String) -> Unit,
    pozo: MutableState<EstadoPozo>,
    partidoActual: PozoPartido
) {
    // Maps the side to the team number stored in historialPuntosPartido: true gives 1 and false
    // gives 2.
    sumarPuntoPozo(vibrar, hablar, pozo, partidoActual, if (esA) 1 else 2)
}

// Undoes the last point scored by team A
private fun restarPuntoA(vibrar: () -> Unit, hablar: (String) -> Unit, pozo: MutableState<EstadoPozo>) {
    // Removes the most recent 1 wherever it sits, so later points for B keep their place. For
    // example, history [1, 2, 1, 2] becomes [1, 2, 2] and A loses one point. With puntosA at zero
    // nothing happens, not even a vibration.
    if (pozo.value.puntosA > 0) {
        val idx = pozo.value.historialPuntosPartido.lastIndexOf(1)
        val nuevoHist = if (idx >= 0) {
            pozo.value.historialPuntosPartido.toMutableList().apply { removeAt(idx) }
        } else {
            pozo.value.historialPuntosPartido
        }
        val n = pozo.value.copy(
            puntosA = pozo.value.puntosA - 1,
            historialPuntosPartido = nuevoHist
        )
        pozo.value = n
        vibrar()
        hablar("${n.puntosA} - ${n.puntosB}")
    }
}

// Undoes the last point scored by team B
private fun restarPuntoB(vibrar: () -> Unit, hablar: (String) -> Unit, pozo: MutableState<EstadoPozo>) {
    // Mirrors restarPuntoA for team 2. If no 2 is found in the history, the score still drops by
    // one and the history is left as it was.
    if (pozo.value.puntosB > 0) {
        val idx = pozo.value.historialPuntosPartido.lastIndexOf(2)
        val nuevoHist = if (idx >= 0) {
            pozo.value.historialPuntosPartido.toMutableList().apply { removeAt(idx) }
        } else {
            pozo.value.historialPuntosPartido
        }
        val n = pozo.value.copy(
            puntosB = pozo.value.puntosB - 1,
            historialPuntosPartido = nuevoHist
        )
        pozo.value = n
        vibrar()
        hablar("${n.puntosA} - ${n.puntosB}")
    }
}

/**
 * The card takes 92% of the width and 85% of the height. This is possible because the dialog in
 * PozoScreen turns off the platform default width.
 */
@Composable
private fun TarjetaRanking(
    mostrandoRanking: MutableState<Boolean>,
    ranking: List<PozoRankingFila>
) {
    Card(
        modifier = Modifier.fillMaxWidth(0.92f).fillMaxHeight(0.85f).clip(RoundedCornerShape(16.dp)),
        colors = CardDefaults.cardColors(containerColor = SportyColors.Surface)
    ) { RankingCardContent(mostrandoRanking, ranking) }
}

// Content of the ranking card: a header with the title and a close button,
// then a scrollable list of standings with position, name, record and points.
@Composable
private fun ColumnScope.RankingCardContent(
    mostrandoRanking: MutableState<Boolean>,
    ranking: List<PozoRankingFila>
) {
    Column(modifier = Modifier.fillMaxSize().padding(16.dp)) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text("CLASIFICACIÓN", Modifier.weight(1f), color = SportyColors.Ink, fontSize = 26.sp, fontFamily = barlowCondensed, fontWeight = FontWeight.ExtraBold)
            // The close button only clears mostrandoRanking, and PozoScreen then stops showing the
            // dialog.
            BotonIcono(R.drawable.ic_close, "Cerrar", { mostrandoRanking.value = false }, tint = SportyColors.Ink2)
        }
        // weight(1f) gives the list the height left under the header. Long rankings therefore
        // scroll inside the card while the close button stays in view.
        Column(Modifier.fillMaxWidth().weight(1f).verticalScroll(rememberScrollState())) {
            ranking.forEachIndexed { index, fila ->
                Row(Modifier.fillMaxWidth().padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                    // Positions are 1-based and follow the order in which
                    // PozoEngine.calcularRanking returns the rows.
                    Text("${index + 1}.", Modifier.width(32.dp), color = SportyColors.CyanPP, fontWeight = FontWeight.Bold)
                    Column(Modifier.weight(1f)) {
                        Text(fila.nombre, color = Color.White, fontWeight = FontWeight.Bold)
                        // Each row shows wins over matches played, then points for and against.
                        Text("${fila.ganados}/${fila.jugados} ganados · ${fila.puntosFavor}-${fila.puntosContra}", color = Color.White.copy(alpha = 0.5f), fontSize = 11.sp)
                    }
                    Text(fila.puntosRanking.toString(), color = SportyColors.YellowLine, fontSize = 18.sp, fontWeight = FontWeight.Black)
                }
                Divider(color = Color.White.copy(alpha = 0.1f))
            }
        }
    }
}

/**
 * Also used as the dialog's dismiss request, so tapping outside or pressing back closes the
 * ranking the same way.
 */
internal fun cerrarRanking(mostrandoRanking: MutableState<Boolean>) {
    mostrandoRanking.value = false
}

/**
 * Used as the confirmation dialog's dismiss request, so dismissing it keeps the pozo running.
 */
internal fun cancelarSalir(confirmarSalir: MutableState<Boolean>) {
    confirmarSalir.value = false
}

// Confirms leaving: clears the saved pozo, closes the dialog and exits.
@Composable
internal fun BotonConfirmarSalir(context: Context, onSalir: () -> Unit, confirmarSalir: MutableState<Boolean>) {
    TextButton(
        onClick = remember(context, onSalir) {
            {
                PozoManager.borrar(context)
                confirmarSalir.value = false
                onSalir()
            }
        },
        content = { Text("Salir") },
    )
}

@Composable
internal fun BotonCancelarSalir(confirmarSalir: MutableState<Boolean>) {
    TextButton(
        onClick = remember {
            {
                confirmarSalir.value = false
            }
        },
        content = { Text("Cancelar") },
    )
}

@Composable
private fun TarjetaParejaPozo(nombres: String, color: Color, modifier: Modifier, resultado: String? = null) {
    Row(
        modifier = modifier
            .clip(RoundedCornerShape(16.dp))
            .background(color.copy(alpha = 0.14f))
            .border(1.dp, color.copy(alpha = 0.35f), RoundedCornerShape(16.dp))
            .padding(14.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = nombres.uppercase(),
            modifier = Modifier.weight(1f),
            color = SportyColors.Ink,
            fontSize = 20.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = barlowCondensed,
            lineHeight = 22.sp,
        )
        resultado?.let { texto ->
            Text(
                text = texto,
                color = color,
                fontSize = 40.sp,
                fontWeight = FontWeight.ExtraBold,
                fontFamily = barlowCondensed,
            )
        }
    }
}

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
        Text(
            text = nombres.uppercase(),
            color = SportyColors.Ink,
            fontSize = 22.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = barlowCondensed,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
        // The box takes whatever height is left under the name, and that height bounds the size of
        // the score text.
        BoxWithConstraints(
            modifier = Modifier.fillMaxWidth().weight(1f),
            contentAlignment = Alignment.Center,
            propagateMinConstraints = false,
        ) {
            // Los puntos ocupan el hueco disponible: el 95 % del alto o el ancho repartido
            // entre las cifras, lo que sea menor.
            val txt = puntos.toString()
            val porAlto = maxHeight * 0.95f
            // Each digit is counted as half the font size wide, and the divisor is raised to at
            // least 1. With 300 dp of width, one or two digits allow 300 dp and three digits allow
            // 200 dp.
            val porAncho = maxWidth / (txt.length * 0.5f).coerceAtLeast(1f)
            // Dp is converted to sp with the current density. With 180 dp of height, porAlto is
            // 171 dp, and the smaller of the two limits wins.
            val tam = with(LocalDensity.current) { min(porAlto, porAncho).toSp() }
            Text(
                text = txt,
                color = SportyColors.Ink,
                fontSize = tam,
                fontWeight = FontWeight.ExtraBold,
                fontFamily = barlowCondensed,
                lineHeight = tam,
                maxLines = 1,
            )
        }
    }
}

// One row of the pozo ranking: position, the pair's name, its record and its points.
// The first place is highlighted in gold.
@Composable
fun FilaRankingPozo(pos: Int, f: PozoRankingFila) {
    // pos is 0-based. The first three positions get their own colours and the rest use Ink3.
    val colorPos = when (pos) {
        0 -> SportyColors.Gold
        1 -> Color(0xFFC7D0DB)
        2 -> Color(0xFFD08B57)
        else -> SportyColors.Ink3
    }
    Row(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(if (pos == 0) SportyColors.Gold.copy(alpha = 0.16f) else SportyColors.Surface)
            .border(
                1.dp,
                if (pos == 0) SportyColors.Gold.copy(alpha = 0.5f) else Color.Transparent,
                RoundedCornerShape(16.dp),
            )
            .padding(horizontal = 14.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The position is shown 1-based, matching the order of the list passed in by the caller.
        Text(
            "${pos + 1}",
            color = colorPos,
            fontSize = 28.sp,
            fontWeight = FontWeight.ExtraBold,
            fontFamily = barlowCondensed,
            modifier = Modifier.width(36.dp),
        )
        Column(Modifier.weight(1f)) {
            Text(
                f.nombre,
                color = SportyColors.Ink,
                fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Text(
                "${f.ganados} de ${f.jugados} ganados · ${f.puntosFavor}-${f.puntosContra}",
                color = SportyColors.Ink2,
                fontSize = 12.sp,
            )
        }
        // The first place's points are drawn in gold to match its highlighted row.
        Text(
            "${f.puntosRanking}",
            color = if (pos == 0) SportyColors.Gold else SportyColors.Ink,
            fontSize = 26.sp,
            fontWeight = FontWeight.ExtraBold,
            fontFamily = barlowCondensed,
        )
        Text(" pts", color = SportyColors.Ink3, fontSize = 12.sp)
    }
}

/** Pantalla del pozo: configuración en cuatro pasos, los partidos ronda a ronda y la
 ** clasificación final. */
@Composable
fun PozoScreen(
    hablar: (String) -> Unit,
    vibrar: () -> Unit,
    triggerPuntoA: Int,
    triggerPuntoB: Int,
    triggerDeshacer: Int,
    onEstadoCambiado: (pozoJugando: Boolean, configurando: Boolean, usarCamara: Boolean, usarVoz: Boolean) -> Unit,
    onSalir: () -> Unit
) {
    val context = LocalContext.current
    // Resumes a pozo saved by PozoManager if there is one, otherwise starts from a default
    // EstadoPozo. The state lasts while this screen stays in composition.
    val pozo = remember { mutableStateOf(PozoManager.cargar(context) ?: EstadoPozo()) }
    val mostrandoRanking = remember { mutableStateOf(false) }
    val confirmarSalir = remember { mutableStateOf(false) }
    // ahora is updated only by the timer loop, so the countdown redraws once per second.
    val ahora = remember { mutableStateOf(System.currentTimeMillis()) }
    val sugerencias = remember { NombresManager.obtenerNombres(context) }
    // e is this composition's snapshot and is used for drawing. Handlers and effects read
    // pozo.value when they run, so they see later changes.
    val e = pozo.value
    // True from the end of setup until the pozo is finished, including the pauses between matches.
    val pozoJugando = !e.configurando && !e.pozoTerminado
    // Null when rondaActual is outside the calendar. In that case play draws no match controls.
    val partidoActual = e.partidos.getOrNull(e.rondaActual)

    // Every change is saved and reported, so the app runs camera and voice while the pozo is in play.
    DisposableEffect(e) {
        // Keyed on the state value, so every replacement of EstadoPozo is saved and reported,
        // including the extra change that sets guardadoEnHistorial.
        PozoManager.guardar(context, e)
        notificarEstado(onEstadoCambiado, pozoJugando, pozo)
        alDesmontar()
    }
    DisposableEffect(Unit) { PozoScreenDisposeResult() }

    // The counters only grow. Each bump since the last value seen scores or undoes once; the
    // values found at the first composition count as seen.
    val vistos = remember { intArrayOf(triggerPuntoA, triggerPuntoB, triggerDeshacer) }
    // The match is looked up once, so every repeated point targets the same match; sumarPuntoPozo
    // still drops points that come outside play.
    LaunchedEffect(triggerPuntoA, triggerPuntoB, triggerDeshacer) {
        val p = pozo.value.partidos.getOrNull(pozo.value.rondaActual)
        if (p != null) {
            // For example, vistos[0] at 3 and triggerPuntoA at 5 scores two points for A.
            repeat(triggerPuntoA - vistos[0]) { sumarPunto(true, vibrar, hablar, pozo, p) }
            repeat(triggerPuntoB - vistos[1]) { sumarPunto(false, vibrar, hablar, pozo, p) }
            repeat(triggerDeshacer - vistos[2]) { rectificarPozo(vibrar, hablar, pozo) }
        }
        // The seen values advance even when there is no current match, so those bumps are dropped
        // rather than replayed later.
        vistos[0] = triggerPuntoA; vistos[1] = triggerPuntoB; vistos[2] = triggerDeshacer
    }

    // Timed matches: the clock ticks each second and the match ends when its minutes run out.
    LaunchedEffect(e.enJuego, e.aTiempo) {
        // The loop re-reads pozo.value on every pass, so ending the match or leaving timed mode
        // stops it. The keys restart it when enJuego or aTiempo change.
        while (pozo.value.enJuego && pozo.value.aTiempo) {
            ahora.value = System.currentTimeMillis()
            val p = pozo.value.partidos.getOrNull(pozo.value.rondaActual)
            // With 10 minutes per match, the match ends once 600,000 ms have passed since
            // tiempoInicio, detected at most about one second late.
            if (p != null && ahora.value - pozo.value.tiempoInicio >= pozo.value.minutosPorPartido * 60_000L)
                finalizarPartido(p, hablar, pozo, vibrar)
            delay(1000L)
        }
    }

    // A finished pozo goes to the history once; the flag is saved with it.
    LaunchedEffect(e.pozoTerminado) {
        // guardadoEnHistorial is saved with the state, so a finished pozo that is reopened is not
        // added to the history a second time.
        if (pozo.value.pozoTerminado && !pozo.value.guardadoEnHistorial) {
            PozoHistorialManager.guardarPozo(context, pozoGuardado(pozo.value))
            pozo.value = pozo.value.copy(guardadoEnHistorial = true)
        }
    }

    // Back steps through setup or exits from its first step, deletes a finished pozo and leaves,
    // and asks for confirmation during play.
    BackHandler {
        when {
            pozo.value.configurando -> salirOAtras(context, onSalir, pozo)
            pozo.value.pozoTerminado -> borrarPozoYSalir(context, onSalir)
            else -> pedirConfirmarSalir(confirmarSalir)
        }
    }

    Column(Modifier.fillMaxSize().background(SportyColors.Night).systemBarsPadding()) {
        if (e.configurando) {
            Row(Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
                BotonIcono(R.drawable.ic_arrow_back, "Atrás", { salirOAtras(context, onSalir, pozo) })
                Text("POZO", color = SportyColors.Ink2, fontWeight = FontWeight.Bold)
            }
            // The step number is 1-based and also picks the title. For example, configStep 2 shows
            // step 3 of 4, "Reglas".
            BarraPasos(e.configStep + 1, 4, listOf("Jugadores", "Nombres", "Reglas", "Resumen")[e.configStep])
            Column(
                Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(20.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                when (e.configStep) {
                    0 -> {
                        TituloPantalla("Jugadores")
                        Ayuda("Entre 4 y 12. En cada partido juegan cuatro y descansa el resto.")
                        Contador("${e.numJugadores}", { quitarJugador(pozo) }, { anadirJugador(pozo) })
                    }
                    1 -> {
                        TituloPantalla("Nombres")
                        CamposJugadores(sugerencias, pozo)
                    }
                    2 -> {
                        TituloPantalla("Reglas")
                        EtiquetaGrupo("Fin de cada partido")
                        // Both options read the one aTiempo flag, so exactly one of them is shown
                        // as selected.
                        OpcionDescrita(R.drawable.ic_timer, "Por tiempo", "Acaba al pasar los minutos fijados", e.aTiempo) { activarATiempo(pozo) }
                        OpcionDescrita(R.drawable.ic_sports_score, "Por puntos", "Acaba cuando una pareja llega a los puntos", !e.aTiempo) { desactivarATiempo(pozo) }
                        // Only the limit for the chosen mode can be edited; the other value keeps
                        // what it had.
                        if (e.aTiempo) Contador("${e.minutosPorPartido} min", { bajarMinutosPorPartido(pozo) }, { subirMinutosPorPartido(pozo) })
                        else Contador("${e.puntosParaGanar} puntos", { bajarPuntosParaGanar(pozo) }, { subirPuntosParaGanar(pozo) })
                        EtiquetaGrupo("Control")
                        OpcionDescrita(R.drawable.ic_videocam, "Cámara", "Puntos con gestos", e.usarCamara) {
                            if (e.usarCamara) desactivarCamara(pozo) else activarCamara(pozo)
                        }
                        OpcionDescrita(R.drawable.ic_mic, "Voz", "Puntos con la voz", e.usarVoz) {
                            if (e.usarVoz) desactivarVoz(pozo) else activarVoz(pozo)
                        }
                    }
                    else -> {
                        TituloPantalla("Resumen")
                        // The match count comes from PozoEngine.rondasRecomendadas for the chosen
                        // number of players.
                        Ayuda("${e.numJugadores} jugadores · ${PozoEngine.rondasRecomendadas(e.numJugadores)} partidos")
                        Ayuda(if (e.aTiempo) "Partidos de ${e.minutosPorPartido} minutos" else "Partidos a ${e.puntosParaGanar} puntos")
                        Ayuda("Cámara: ${if (e.usarCamara) "sí" else "no"} · Voz: ${if (e.usarVoz) "sí" else "no"}")
                        Ayuda(e.nombres.joinToString(", "))
                    }
                }
            }
            // The first step gets no back action here, but the top arrow and the system back still
            // leave through salirOAtras.
            PieNavegacion(
                textoSiguiente = if (e.configStep == 3) "Empezar pozo" else "Siguiente",
                onAtras = if (e.configStep == 0) null else ({
                    when (e.configStep) {
                        1 -> irAPasoJugadores(pozo)
                        2 -> irAPasoNombres(pozo)
                        else -> irAPasoReglas(pozo)
                    }
                }),
                onSiguiente = {
                    when (e.configStep) {
                        0 -> ajustarNombresJugadores(pozo)
                        // Names are cleaned and stored only when moving past the names step.
                        1 -> guardarNombresJugadores(context, pozo)
                        2 -> irAPasoResumen(pozo)
                        else -> generarCalendarioPozo(pozo)
                    }
                }
            )
        } else if (e.pozoTerminado) {
            Column(
                Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(20.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                TituloPantalla("Clasificación final")
                // The ranking is recalculated from e on every composition.
                PozoEngine.calcularRanking(e).forEachIndexed { i, f -> FilaRankingPozo(i, f) }
            }
            Row(Modifier.fillMaxWidth().padding(20.dp), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                // Sharing builds a fresh history record from the current state, with the current
                // time.
                BotonSecundario("COMPARTIR", { compartirResumenPozo(context, pozoGuardado(pozo.value)) }, Modifier.weight(1f), R.drawable.ic_ios_share)
                BotonPrincipal("SALIR", { borrarPozoYSalir(context, onSalir) }, Modifier.weight(1f))
            }
        } else if (partidoActual != null) {
            val p = partidoActual
            val nombresA = nombresDe(pozo, p.equipoA)
            val nombresB = nombresDe(pozo, p.equipoB)
            Row(Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                // Shows the match number 1-based against the calendar size, for example "PARTIDO 3
                // DE 7".
                Text("PARTIDO ${e.rondaActual + 1} DE ${e.partidos.size}", Modifier.weight(1f), color = SportyColors.Ink2, fontWeight = FontWeight.Bold)
                if (e.aTiempo && e.enJuego) {
                    // Seconds left, never below zero, shown as m:ss.
                    val resta = (e.minutosPorPartido * 60_000L - (ahora.value - e.tiempoInicio)).coerceAtLeast(0L) / 1000
                    // With 7 minutes per match and 65 s elapsed, resta is 355 s, shown as 5:55.
                    Text("%d:%02d".format(resta / 60, resta % 60), color = SportyColors.Ball, fontSize = 28.sp, fontWeight = FontWeight.ExtraBold, fontFamily = barlowCondensed)
                }
                BotonIcono(R.drawable.ic_close, "Salir", { pedirConfirmarSalir(confirmarSalir) })
            }
            Column(
                Modifier.weight(1f).padding(horizontal = 20.dp, vertical = 8.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                if (e.enJuego) {
                    // Tapping either half scores for that pair. Weight splits the free height
                    // evenly between the two halves.
                    MitadMarcadorPozo(nombresA, e.puntosA, SportyColors.TeamA, Modifier.fillMaxWidth().weight(1f)) { sumarPunto(true, vibrar, hablar, pozo, p) }
                    MitadMarcadorPozo(nombresB, e.puntosB, SportyColors.TeamB, Modifier.fillMaxWidth().weight(1f)) { sumarPunto(false, vibrar, hablar, pozo, p) }
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                        // Each DESHACER removes only that team's latest point, unlike the external
                        // undo counter, which removes the latest point of either team.
                        BotonSecundario("DESHACER", { restarPuntoA(vibrar, hablar, pozo) }, Modifier.weight(1f), R.drawable.ic_undo, SportyColors.TeamA)
                        BotonSecundario("DESHACER", { restarPuntoB(vibrar, hablar, pozo) }, Modifier.weight(1f), R.drawable.ic_undo, SportyColors.TeamB)
                    }
                    // Ends the match by hand in both timed and points modes, saving the score as
                    // it stands.
                    BotonSecundario("TERMINAR PARTIDO", { finalizarPartido(p, hablar, pozo, vibrar) }, Modifier.fillMaxWidth(), R.drawable.ic_stop_circle)
                } else {
                    // Before the match the cards show the pairs; once it is over, their points too.
                    TarjetaParejaPozo(nombresA, SportyColors.TeamA, Modifier.fillMaxWidth(), if (e.partidoAcabado) "${e.puntosA}" else null)
                    TarjetaParejaPozo(nombresB, SportyColors.TeamB, Modifier.fillMaxWidth(), if (e.partidoAcabado) "${e.puntosB}" else null)
                    // The resting players come from the calendar entry and are listed only when
                    // there are any.
                    if (p.descansan.isNotEmpty()) Ayuda("Descansan: ${nombresDe(pozo, p.descansan)}")
                    Spacer(Modifier.weight(1f))
                    if (!e.partidoAcabado) {
                        BotonPrincipal("EMPEZAR", { empezarPartido(hablar, pozo) }, Modifier.fillMaxWidth(), iconoInicial = R.drawable.ic_play_arrow)
                    } else {
                        // SIGUIENTE RONDA appears only before the last match. TERMINAR POZO
                        // appears after every match, so the pozo can be closed early.
                        if (e.rondaActual < e.partidos.lastIndex)
                            BotonPrincipal("SIGUIENTE RONDA", { siguienteRonda(pozo) }, Modifier.fillMaxWidth(), R.drawable.ic_arrow_forward)
                        BotonSecundario("TERMINAR POZO", { finalizarPozo(pozo) }, Modifier.fillMaxWidth(), R.drawable.ic_sports_score)
                    }
                }
                // The ranking can be opened before, during or after each match.
                BotonSecundario("CLASIFICACIÓN", { mostrarRanking(mostrandoRanking) }, Modifier.fillMaxWidth(), R.drawable.ic_emoji_events)
            }
        }
    }

    if (mostrandoRanking.value) {
        Dialog({ cerrarRanking(mostrandoRanking) }, DialogProperties(usePlatformDefaultWidth = false)) {
            // The ranking passed to the dialog is recomputed from e while the dialog is open, so
            // points scored meanwhile are included.
            TarjetaRanking(mostrandoRanking, PozoEngine.calcularRanking(e))
        }
    }
    // Confirming deletes the saved pozo and leaves; dismissing or cancelling only hides the
    // dialog.
    if (confirmarSalir.value) AlertDialog(
        onDismissRequest = { cancelarSalir(confirmarSalir) },
        title = { Text("¿Salir del pozo?") },
        text = { Text("Se perderá el pozo en curso.") },
        confirmButton = { BotonConfirmarSalir(context, onSalir, confirmarSalir) },
        dismissButton = { BotonCancelarSalir(confirmarSalir) },
    )
}

/** Selector de un número con botones de menos y más. */
@Composable
private fun Contador(valor: String, onMenos: () -> Unit, onMas: () -> Unit) {
    // The row only shows the value and forwards taps; the limits are enforced by the callbacks
    // passed in.
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterHorizontally),
        verticalAlignment = Alignment.CenterVertically
    ) {
        BotonIcono(R.drawable.ic_remove, "Menos", onMenos, conFondo = true)
        Text(valor, color = SportyColors.Ink, fontSize = 40.sp, fontWeight = FontWeight.ExtraBold, fontFamily = barlowCondensed)
        BotonIcono(R.drawable.ic_add, "Más", onMas, conFondo = true)
    }
}

/** The pozo as the history keeps it, with the ranking of the matches played. */
private fun pozoGuardado(e: EstadoPozo) = PozoGuardado(
    id = System.currentTimeMillis(),
    fecha = SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault()).format(Date()),
    numJugadores = e.numJugadores,
    partidosJugados = e.partidos.count { it.jugado },
    aTiempo = e.aTiempo,
    ranking = PozoEngine.calcularRanking(e)
)
