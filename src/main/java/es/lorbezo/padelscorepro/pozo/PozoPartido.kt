package es.lorbezo.padelscorepro.pozo

/**
 * One match of a round. The three lists hold player indices, not names.
 */
data class PozoPartido(
    val ronda: Int,
    val equipoA: List<Int>,   // índices de jugadores
    val equipoB: List<Int>,
    val descansan: List<Int>,
    val puntosA: Int = 0,
    val puntosB: Int = 0,
    val jugado: Boolean = false
)
