/*
 * Record holding a pozo's summary counts alongside its ranking rows.
 */
package es.lorbezo.padelscorepro.pozo

/**
 * Ranking keeps the order it was given in; nothing is re-sorted here.
 */
data class PozoGuardado(val id: Long, val fecha: String, val numJugadores: Int, val partidosJugados: Int, val aTiempo: Boolean, val ranking: List<PozoRankingFila>)
