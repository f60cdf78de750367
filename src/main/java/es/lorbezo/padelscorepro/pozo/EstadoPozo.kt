/*
 * Holds a whole pozo session in one immutable value, covering setup choices, the list of matches,
 * the current round, live scores and end flags.
 */
package es.lorbezo.padelscorepro.pozo

/**
 * Defaults give a fresh session: configuring at step 0, not in play, no matches, and both scores
 * at zero.
 */
data class EstadoPozo(
        val configStep: Int = 0,
        val configurando: Boolean = true,
        val numJugadores: Int = 5,
        val nombres: List<String> = emptyList(),
        val aTiempo: Boolean = true,
        val minutosPorPartido: Int = 10,
        val puntosParaGanar: Int = 16,
        val usarCamara: Boolean = false,
        val usarVoz: Boolean = false,
        val partidos: List<PozoPartido> = emptyList(),
        val rondaActual: Int = 0,
        val enJuego: Boolean = false,
        val tiempoInicio: Long = 0L,
        val puntosA: Int = 0,
        val puntosB: Int = 0,
        val historialPuntosPartido: List<Int> = emptyList(),
        val partidoAcabado: Boolean = false,
        val pozoTerminado: Boolean = false,
        val guardadoEnHistorial: Boolean = false
)
