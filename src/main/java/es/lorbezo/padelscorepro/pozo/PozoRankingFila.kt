package es.lorbezo.padelscorepro.pozo

/** Fila del ranking de clasificación del pozo */
data class PozoRankingFila(
    val indice: Int,
    val nombre: String,
    val jugados: Int,
    val ganados: Int,
    val puntosRanking: Int,
    val puntosFavor: Int,
    val puntosContra: Int
) {
    /**
     * Points for minus against, e.g. 30 - 22 = 8.
     */
    val diferencia get() = puntosFavor - puntosContra
    /**
     * With zero matches played this returns 0.0 instead of dividing by zero.
     */
    val media get() = if (jugados == 0) 0.0 else puntosRanking.toDouble() / jugados
}
