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
import kotlin.ranges.coerceAtLeast

private fun sonarBocina(vibrar: () -> Unit) {
    try {
        val tg = ToneGenerator(AudioManager.STREAM_MUSIC, 100)
        tg.startTone(53, 1200)
        // Release waits 1600 ms so the 1200 ms tone can finish first. A failed tone is only
        // logged, so vibration still runs.
        Handler(Looper.getMainLooper()).postDelayed({ try { tg.release() } catch (e: Exception) {} }, 1600L)
    } catch (e: Exception) { Log.e("Pozo", "Error en bocina", e) }
    vibrar()
}

private fun nombreDe(pozo: MutableState<EstadoPozo>, i: Int): String =
    pozo.value.nombres.getOrElse(i) { "Jugador ${i + 1}" }

private fun nombresDe(pozo: MutableState<EstadoPozo>, l: List<Int>): String =
    l.joinToString(" / ") { nombreDe(pozo, it) }

private fun finalizarPartido(
    partidoActual: PozoPartido?,
    hablar: (String) -> Unit,
    pozo: MutableState<EstadoPozo>,
    vibrar: () -> Unit
) {
    val p = partidoActual ?: return
    val actualizados = pozo.value.partidos.toMutableList().also {
        // Overwrites the match of the current round with the final score. Assumes partidos has an
        // entry at rondaActual.
        it[pozo.value.rondaActual] = p.copy(
            puntosA  = pozo.value.puntosA,
            puntosB  = pozo.value.puntosB,
            acabado  = true
        )
    }
    // Marking the match as over here stops sumarPuntoPozo and rectificarPozo from changing the
    // score.
    pozo.value = pozo.value.copy(partidos = actualizados, partidoAcabado = true, enJuego = false)
    sonarBocina(vibrar)
    // A draw is only possible when the match ends without reaching puntosParaGanar, for example a
    // timed match.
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
    onEstadoCambiado(pozoJugando, pozo.value.configurando, pozo.value.usarCamara, pozo.value.usarVoz)
}

private fun DisposableEffectScope.alDesmontar(): DisposableEffectResult = onDispose { }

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
    // Each point appends the scoring team (1 or 2) so rectificarPozo can undo points one by one,
    // newest first.
    pozo.value = pozo.value.copy(puntosA = nA, puntosB = nB, historialPuntosPartido = pozo.value.historialPuntosPartido + equipo)
    vibrar()
    // En partidos a tiempo no se acaba por puntos
    if (!pozo.value.aTiempo && (nA >= pozo.value.puntosParaGanar || nB >= pozo.value.puntosParaGanar)) {
        finalizarPartido(partidoActual, hablar, pozo, vibrar)
    } else {
        hablar("$nA - $nB")
    }
}

private fun rectificarPozo(
    vibrar: () -> Unit,
    hablar: (String) -> Unit,
    pozo: MutableState<EstadoPozo>
) {
    if (!pozo.value.enJuego || pozo.value.partidoAcabado) return
    // With an empty history there is nothing to undo and no announcement is made.
    val last = pozo.value.historialPuntosPartido.lastOrNull() ?: return
    // The score never drops below zero. Any entry other than 1 is undone from team B.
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

private fun salirOAtras(
    context: Context,
    onSalir: () -> Unit,
    pozo: MutableState<EstadoPozo>
) {
    // While configuring, back goes one step. At step 0 it deletes the saved pozo and leaves.
    if (pozo.value.configStep > 0) {
        pozo.value = pozo.value.copy(configStep = pozo.value.configStep - 1)
    } else {
        PozoManager.borrar(context)
        onSalir()
    }
}
private fun salirOAtrasBoton(
    context: Context,
    onSalir: () -> Unit,
    pozo: MutableState<EstadoPozo>
) {
    salirOAtras(context, onSalir, pozo)
}

private fun quitarJugador(pozo: MutableState<EstadoPozo>) {
    // Keeps the player count between 4 and 12.
    if (pozo.value.numJugadores > 4)
        pozo.value = pozo.value.copy(numJugadores = pozo.value.numJugadores - 1)
}

private fun anadirJugador(pozo: MutableState<EstadoPozo>) {
    if (pozo.value.numJugadores < 12)
        pozo.value = pozo.value.copy(numJugadores = pozo.value.numJugadores + 1)
}

@Composable
private fun ColumnScope.CamposJugadores(
    sugerencias: List<String>,
    pozo: MutableState<EstadoPozo>
) {
    Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.Top) {
        for (i in 0 until pozo.value.numJugadores) {
            val valor = pozo.value.nombres.getOrElse(i) { "" }
            // The cached callback reads pozo.value when it runs, so keying it only on i does not
            // leave it with stale names.
            CampoTextoJugador(
                valor = valor,
                onValorCambiado = remember(i) {
                    { nuevo: String ->
                        val l = pozo.value.nombres.toMutableList()
                        // Pads the names list so index i exists. For example, with 2 names and 6
                        // players it grows to 6 entries.
                        while (l.size < pozo.value.numJugadores) l.add("")
                        l[i] = nuevo
                        pozo.value = pozo.value.copy(nombres = l)
                    }
                },
                etiqueta = "Jugador ${i + 1}",
                sugerencias = sugerencias
            )
        }
    }
}
