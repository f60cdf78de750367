package es.lorbezo.padelscorepro.pozo

import android.content.Context
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import es.lorbezo.padelscorepro.data.NombresManager
import es.lorbezo.padelscorepro.ui.theme.SportyColors

private fun activarFlagInicial(pozoDelegate: MutableState<EstadoPozo>) {
    setPozo(pozoDelegate, pozoActual(pozoDelegate).copy(dialogoPista = true))
}

private fun desactivarFlagInicial(pozoDelegate: MutableState<EstadoPozo>) {
    setPozo(pozoDelegate, pozoActual(pozoDelegate).copy(dialogoPista = false))
}

private fun bajarMinutosPorPartido(pozoDelegate: MutableState<EstadoPozo>) {
    // The value moves one minute at a time and never drops below 3.
    if (pozoActual(pozoDelegate).minutosPorPartido > 3) setPozo(pozoDelegate, pozoActual(pozoDelegate).copy(
        minutosPorPartido = pozoActual(
            pozoDelegate
        ).minutosPorPartido - 1))
}

private fun subirMinutosPorPartido(pozoDelegate: MutableState<EstadoPozo>) {
    // The upper bound is 45 minutes.
    if (pozoActual(pozoDelegate).minutosPorPartido < 45) setPozo(pozoDelegate, pozoActual(pozoDelegate).copy(
        minutosPorPartido = pozoActual(
            pozoDelegate
        ).minutosPorPartido + 1))
}

private fun bajarPuntosParaGanar(pozoDelegate: MutableState<EstadoPozo>) {
    // The value never drops below 4 points.
    if (pozoActual(pozoDelegate).puntosParaGanar > 4) setPozo(pozoDelegate, pozoActual(pozoDelegate).copy(
        puntosParaGanar = pozoActual(
            pozoDelegate
        ).puntosParaGanar - 1))
}

private fun subirPuntosParaGanar(pozoDelegate: MutableState<EstadoPozo>) {
    // The upper bound is 50 points.
    if (pozoActual(pozoDelegate).puntosParaGanar < 50) setPozo(pozoDelegate, pozoActual(pozoDelegate).copy(
        puntosParaGanar = pozoActual(
            pozoDelegate
        ).puntosParaGanar + 1))
}

private fun activarFlagLista(pozoDelegate: MutableState<EstadoPozo>) {
    setPozo(pozoDelegate, pozoActual(pozoDelegate).copy(dialogoLista = true))
}

private fun desactivarFlagLista(pozoDelegate: MutableState<EstadoPozo>) {
    setPozo(pozoDelegate, pozoActual(pozoDelegate).copy(dialogoLista = false))
}

private fun activarFlagSaque(pozoDelegate: MutableState<EstadoPozo>) {
    setPozo(pozoDelegate, pozoActual(pozoDelegate).copy(dialogoAbandonoSaque = true))
}

private fun desactivarFlagSaque(pozoDelegate: MutableState<EstadoPozo>) {
    setPozo(pozoDelegate, pozoActual(pozoDelegate).copy(dialogoAbandonoSaque = false))
}

// Pads the names list to the number of players and moves to the names step
private fun ajustarNombresJugadores(pozoDelegate: MutableState<EstadoPozo>) {
    val nuevoTamano = pozoActual(pozoDelegate).nombres.toMutableList()
    // take() below also trims extra names. With 3 names and 5 players, two blanks are added; with
    // 6 names and 4 players, the first 4 are kept.
    while (nuevoTamano.size < pozoActual(pozoDelegate).numJugadores) nuevoTamano.add("")
    setPozo(pozoDelegate, pozoActual(pozoDelegate).copy(
        paso = 1,
        nombres = nuevoTamano.take(pozoActual(pozoDelegate).numJugadores)
    ))
}

private fun reiniciarFlagNombres(pozoDelegate: MutableState<EstadoPozo>) {
    setPozo(pozoDelegate, pozoActual(pozoDelegate).copy(paso = 0))
}

// Empty names get a default "Jugador N" before being saved
private fun guardarNombresJugadores(context: Context, pozoDelegate: MutableState<EstadoPozo>) {
    // The saved list always has exactly numJugadores entries. Blank or whitespace-only names
    // become e.g. "Jugador 3" for index 2.
    val guardados = (0 until pozoActual(pozoDelegate).numJugadores).map { i ->
        pozoActual(pozoDelegate).nombres.getOrElse(i) { "" }.trim()
            .ifEmpty { "Jugador ${i + 1}" }
    }
    // Names are persisted before the state moves to paso 2, so the stored list matches what the
    // screen shows next.
    NombresManager.guardarNombres(context, guardados)
    setPozo(pozoDelegate, pozoActual(pozoDelegate).copy(paso = 2, nombres = guardados))
}

private fun pasarFaseConfiguracion(pozoDelegate: MutableState<EstadoPozo>) {
    setPozo(pozoDelegate, pozoActual(pozoDelegate).copy(paso = 1))
}

private fun pasarFaseSorteo(pozoDelegate: MutableState<EstadoPozo>) {
    setPozo(pozoDelegate, pozoActual(pozoDelegate).copy(paso = 3))
}

private fun pasarFaseJuego(pozoDelegate: MutableState<EstadoPozo>) {
    setPozo(pozoDelegate, pozoActual(pozoDelegate).copy(paso = 2))
}

private fun generarCalendarioPozo(pozoDelegate: MutableState<EstadoPozo>) {
    // Every round and match field is reset so nothing from a previous pozo carries over into the
    // new calendar.
    val calendario = PozoEngine.generarCalendario(pozoActual(pozoDelegate).numJugadores)
    setPozo(pozoDelegate, pozoActual(pozoDelegate).copy(
        configurando = false,
        calendario = calendario,
        rondaActual = 0,
        partidoEnCurso = false,
        puntosA = 0,
        puntosB = 0,
        partidoTerminado = false,
        pozoFinalizado = false
    ))
}

private fun borrarPozoYSalir(context: Context, onSalir: () -> Unit) {
    // The stored pozo is deleted before leaving, so it is not there on the next entry.
    PozoManager.borrar(context)
    onSalir()
}

private fun ahoraValor(ahoraDelegate: MutableState<Long>): Long = ahoraDelegate.value

private fun setAhoraValor(ahoraDelegate: MutableState<Long>, l: Long) {
    ahoraDelegate.value = l
}

private fun mostrarRanking(mostrandoRankingDelegate: MutableState<Boolean>) {
    setMostrandoRanking(mostrandoRankingDelegate, true)
}

private fun pedirConfirmarSalir(confirmarSalirDelegate: MutableState<Boolean>) {
    setConfirmarSalir(confirmarSalirDelegate, true)
}

private fun siguienteRonda(pozoDelegate: MutableState<EstadoPozo>) {
    // The calendar is kept; only the per-match fields go back to their starting values.
    setPozo(pozoDelegate, pozoActual(pozoDelegate).copy(
        rondaActual = pozoActual(pozoDelegate).rondaActual + 1,
        partidoEnCurso = false,
        puntosA = 0,
        puntosB = 0,
        partidoTerminado = false
    ))
}

private fun finalizarPozo(pozoDelegate: MutableState<EstadoPozo>) {
    setPozo(pozoDelegate, pozoActual(pozoDelegate).copy(pozoFinalizado = true))
}

private fun empezarPartido(hablar: (String) -> Unit, pozoDelegate: MutableState<EstadoPozo>) {
    // Clearing the history and scores here means an undo can never remove points from an earlier
    // match.
    setPozo(pozoDelegate, pozoActual(pozoDelegate).copy(
        partidoEnCurso = true,
        inicioPartido = System.currentTimeMillis(),
        puntosA = 0,
        puntosB = 0,
        historialPuntosPartido = emptyList()
    ))
    // Spoken only after the state is updated.
    hablar("Empieza el partido")
}

private fun sumarPunto(
    esA: Boolean,
    vibrar: () -> Unit,
    hablar: (String) -> Unit,
    pozoDelegate: MutableState<EstadoPozo>,
    partidoActual: PozoPartido
) {
    // Team codes 1 and 2 are the values the undo functions look for in historialPuntosPartido.
    sumarPuntoPozo(vibrar, hablar, pozoDelegate, partidoActual, if (esA) 1 else 2)
}

// Undoes the last point scored by team A
private fun restarPuntoA(vibrar: () -> Unit, hablar: (String) -> Unit, pozoDelegate: MutableState<EstadoPozo>) {
    // The guard keeps the score from going below zero. The voice readout uses the new score, e.g.
    // 3-2 becomes "2 - 2".
    if (pozoActual(pozoDelegate).puntosA > 0) {
        // History holds 1 for each team-A point, so the latest one is removed. If none is found,
        // the score still drops and the history stays unchanged.
        val idx = pozoActual(pozoDelegate).historialPuntosPartido.lastIndexOf(1)
        val nuevoHist = if (idx >= 0) {
            pozoActual(pozoDelegate).historialPuntosPartido.toMutableList().apply { removeAt(idx) }
        } else {
            pozoActual(pozoDelegate).historialPuntosPartido
        }
        val n = pozoActual(pozoDelegate).copy(
            puntosA = pozoActual(pozoDelegate).puntosA - 1,
            historialPuntosPartido = nuevoHist
        )
        setPozo(pozoDelegate, n)
        vibrar()
        hablar("${n.puntosA} - ${n.puntosB}")
    }
}

private fun finalizarPartidoActual(
    partidoActual: PozoPartido,
    hablar: (String) -> Unit,
    pozoDelegate: MutableState<EstadoPozo>,
    vibrar: () -> Unit
) {
    finalizarPartido(partidoActual, hablar, pozoDelegate, vibrar)
}

// Undoes the last point scored by team B
private fun restarPuntoB(vibrar: () -> Unit, hablar: (String) -> Unit, pozoDelegate: MutableState<EstadoPozo>) {
    if (pozoActual(pozoDelegate).puntosB > 0) {
        // Same as team A, but with code 2. A miss leaves the history untouched while puntosB still
        // drops by one.
        val idx = pozoActual(pozoDelegate).historialPuntosPartido.lastIndexOf(2)
        val nuevoHist = if (idx >= 0) {
            pozoActual(pozoDelegate).historialPuntosPartido.toMutableList().apply { removeAt(idx) }
        } else {
            pozoActual(pozoDelegate).historialPuntosPartido
        }
        val n = pozoActual(pozoDelegate).copy(
            puntosB = pozoActual(pozoDelegate).puntosB - 1,
            historialPuntosPartido = nuevoHist
        )
        setPozo(pozoDelegate, n)
        vibrar()
        hablar("${n.puntosA} - ${n.puntosB}")
    }
}

private fun cerrarRanking(mostrandoRankingDelegate: MutableState<Boolean>) {
    setMostrandoRanking(mostrandoRankingDelegate, false)
}

@Composable
private fun TarjetaRanking(
    mostrandoRankingDelegate: MutableState<Boolean>,
    ranking: List<Pair<String, PozoJugadorStats>>
) {
    // The card takes 92% of the width and 85% of the height.
    Card(
        modifier = Modifier.fillMaxWidth(0.92f).fillMaxHeight(0.85f).clip(RoundedCornerShape(16.dp)),
        colors = CardDefaults.cardColors(containerColor = SportyColors.surface)
    ) { TarjetaRankingContenido(mostrandoRankingDelegate, ranking, this) }
}
