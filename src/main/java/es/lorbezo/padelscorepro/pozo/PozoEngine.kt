package es.lorbezo.padelscorepro.pozo

import java.util.Random
import kotlin.math.ceil

/**
 * Motor del Pozo Individual.
 *
 * Algoritmo: todos contra todos rotativo con pareja fija en cada partido.
 * - Pareja: cada jugador juega con distinta pareja siempre que puede
 * - Rivales: se variaran para que nadie repita rival si hay alternativa
 * - Se admiten 4 o más jugadores; en cada ronda juegan 4 y descansa el resto.
 *
 * Partido = 1 campo. 4 jugadores por ronda: A+B vs C+D, asignación óptima guloso.
 */

/** Un partido del pozo: pareja A = equipoA, pareja B = equipoB, descansan = el resto */
data class PozoPartido(
    val ronda: Int,
    val equipoA: List<Int>,           // [jugador0, jugador1] índices
    val equipoB: List<Int>,
    val descansan: List<Int>,
    var puntosA: Int = 0,
    var puntosB: Int = 0,
    var jugado: Boolean = false
)

/** Fila del ranking del pozo */
data class PozoRankingFila(
    val jugadorIdx: Int,
    val nombre: String,
    val jugados: Int,
    val ganados: Int,
    val puntosRanking: Int,   // 3*ganados
    val puntosFavor: Int,
    val puntosContra: Int
) {
    val diferencia: Int get() = puntosFavor - puntosContra
    /** Media de puntos por partido: clasificador principal. A mayor media, mejor. */
    val media: Double get() = if (jugados > 0) puntosFavor.toDouble() / jugados else 0.0
    /**
     * Points conceded per match; 0.0 with no matches, avoiding a division by zero.
     */
    val mediaContra: Double get() = if (jugados > 0) puntosContra.toDouble() / jugados else 0.0
}

object PozoEngine {

    /**
     * Only wins give ranking points; ties and losses give none.
     */
    const val PUNTOS_VICTORIA = 3

    /** Devuelve el número de rondas recomendado para N jugadores (0 si hay menos de 4) */
    fun rondasRecomendadas(n: Int): Int = when {
        n < 4  -> 0
        // Aprox. (n-1)*n/4 partidos para cubrir todos contra todos con pareja fija
        else   -> ceil((n - 1).toDouble() * n / 4.0).toInt().coerceAtLeast(1)
    }

    /**
     * Genera el calendario del pozo de forma equitativa (greedy óptimo).
     *
     * Objetivo: cada pareja única repite el mínimo de veces posible (idealmente 1),
     * cada rival enfrenta al mínimo de veces (idealmente 1), y el número de partidos
     * por jugador queda equilibrado.
     *
     * El algoritmo elige en cada ronda el reparto de 4 jugadores + asignación de
     * parejas que minimiza un coste ponderado (parejas repetidas pesan mucho más
     * que rivales repetidos).
     */
    fun generarCalendario(n: Int): List<PozoPartido> {
        if (n < 4) return emptyList()
        val rondas = rondasRecomendadas(n)
        // Paridad: con n jugadores y cuartetos disjuntos por ronda, el número total
        // de parejas (n*(n-1)/2) debe ser PAR o habrá parejas que repitan. Si es
        // impar, una pareja se repite inevitablemente (p. ej. a 7 jugadores sobra 1).
        val totalParejas = n * (n - 1) / 2
        // Each round covers two partnerships, so an odd total forces one repeat. For example, 7
        // players give 21 partnerships in 11 rounds, which is 22 slots.
        val repesInevitables = if (totalParejas % 2 == 1) 1 else 0

        val rng = Random()
        var mejor: List<PozoPartido> = emptyList()
        var mejorScore: IntArray? = null

        // Hasta 300 intentos aleatorios; se conserva el de mejor score.
        for (intento in 0 until 300) {
            val (score, cal) = intentoCalendario(n, rondas, rng)
            if (mejorScore == null || compararScore(score, mejorScore) < 0) {
                mejor = cal
                mejorScore = score
            }
            // Criterio de cierre: todos contra todos cubierto, equilibrado, y tan
            // pocas repes de pareja como sea matemáticamente posible.
            if (score[0] == 0 && score[1] <= 1 && score[2] <= repesInevitables) return cal
        }
        return mejor
    }

    /** Compara dos scores [parejasFaltantes, desequilibrio, repesExtra]; menor es mejor */
    private fun compararScore(a: IntArray, b: IntArray): Int {
        // Lexicographic order: missing partnerships decide first, then imbalance, then repeats.
        for (i in a.indices) if (a[i] != b[i]) return a[i] - b[i]
        return 0
    }

    /** Un intento de generación; devuelve Pair(score, calendario) con score [faltan, desequilibrio, repes] */
    private fun intentoCalendario(n: Int, rondas: Int, rng: Random): Pair<IntArray, List<PozoPartido>> {
        val jugados = IntArray(n)
        // Última ronda en que jugó cada uno (-9 = nunca); evita descansar dos rondas seguidas
        val ultimaRonda = IntArray(n) { -9 }
        val comp = Array(n) { IntArray(n) }    // veces que i y j fueron pareja
        val riv = Array(n) { IntArray(n) }     // veces que i y j se enfrentaron
        val calendario = mutableListOf<PozoPartido>()

        for (r in 0 until rondas) {
            val minJ = jugados.minOrNull() ?: 0
            val base = (0 until n).filter { jugados[it] == minJ }
            val extra = (0 until n).filter { jugados[it] == minJ + 1 }
            // Si hay <= 4 jugadores con el mínimo, TODOS deben jugar esta ronda;
            // el resto (los de mín+1) descansarán. Así nadie se queda a 0 al final.
            val obligatorios: List<Int>? = if (base.size <= 4) base else null
            val pool = if (base.size >= 4) base else (base + extra)

            var mejorCoste = Double.MAX_VALUE
            var mejorE1: List<Int>? = null
            var mejorE2: List<Int>? = null

            val m = pool.size
            for (i in 0 until m) for (j in i + 1 until m) for (k in j + 1 until m) for (l in k + 1 until m) {
                val g = listOf(pool[i], pool[j], pool[k], pool[l])
                if (obligatorios != null && !obligatorios.all { it in g }) continue
                val opciones = listOf(
                    listOf(g[0], g[1]) to listOf(g[2], g[3]),
                    listOf(g[0], g[2]) to listOf(g[1], g[3]),
                    listOf(g[0], g[3]) to listOf(g[1], g[2])
                )
                for ((e1, e2) in opciones) {
                    // A repeated partnership costs 100, each repeated rival meeting 3, and each
                    // second rest in a row 20. The matrices are kept symmetric, so order inside a
                    // team does not matter.
                    var coste = (comp[e1[0]][e1[1]] + comp[e2[0]][e2[1]]) * 100.0
                    for (a in e1) for (b in e2) coste += riv[a][b] * 3.0
                    // PRIORIDAD ALTA: nadie debería descansar dos rondas seguidas
                    for (x in 0 until n) if (x !in g) {
                        // ultimaRonda below r-1 means the player also sat out round r-1, or never
                        // played, since -9 is below any r-1.
                        if (ultimaRonda[x] < r - 1) coste += 20.0
                    }
                    // The noise is below 1 while real cost gaps are whole numbers of at least 1,
                    // so it only breaks ties between equal options and makes each attempt differ.
                    coste += rng.nextDouble()
                    if (coste < mejorCoste) { mejorCoste = coste; mejorE1 = e1; mejorE2 = e2 }
                }
            }
            // If the pool has fewer than 4 players, no quartet is tried and this attempt ends with
            // fewer rounds.
            if (mejorE1 == null) break
            val eq1 = mejorE1; val eq2 = mejorE2 ?: break
            comp[eq1[0]][eq1[1]]++; comp[eq1[1]][eq1[0]]++
            comp[eq2[0]][eq2[1]]++; comp[eq2[1]][eq2[0]]++
            for (a in eq1) for (b in eq2) { riv[a][b]++; riv[b][a]++ }
            val jugadosEnPista = eq1 + eq2
            for (x in jugadosEnPista) { jugados[x]++; ultimaRonda[x] = r }
            val descansan = (0 until n).filter { it !in jugadosEnPista }
            calendario.add(PozoPartido(r, eq1, eq2, descansan))
        }

        // faltan counts partnerships that never happened; repes counts every partnering beyond the
        // first.
        var faltan = 0; var repes = 0
        for (i in 0 until n) for (j in i + 1 until n) {
            if (comp[i][j] == 0) faltan++
            if (comp[i][j] > 1) repes += comp[i][j] - 1
        }
        val desequilibrio = (jugados.maxOrNull() ?: 0) - (jugados.minOrNull() ?: 0)
        return Pair(intArrayOf(faltan, desequilibrio, repes), calendario)
    }

    /**
     * Calcula el ranking del pozo a partir de los partidos jugados.
     * Clasificación: mayor media PF/partido → más puntos → mejor
     * diferencia → más puntos a favor.
     */
    fun calcularRanking(estado: EstadoPozo): List<PozoRankingFila> {
        val nombres = estado.nombres
        val n = nombres.size
        val jugados = IntArray(n)
        val ganados = IntArray(n)
        val favor = IntArray(n)
        val contra = IntArray(n)

        estado.partidos.filter { it.jugado }.forEach { p ->
            val aGana = p.puntosA > p.puntosB
            val bGana = p.puntosB > p.puntosA
            p.equipoA.forEach { j ->
                if (j < n) {
                    jugados[j]++; favor[j] += p.puntosA; contra[j] += p.puntosB
                    if (aGana) ganados[j]++
                }
            }
            p.equipoB.forEach { j ->
                if (j < n) {
                    jugados[j]++; favor[j] += p.puntosB; contra[j] += p.puntosA
                    if (bGana) ganados[j]++
                }
            }
        }

        return (0 until n).map { i ->
            PozoRankingFila(
                jugadorIdx = i,
                nombre = nombres.getOrElse(i) { "Jugador ${i + 1}" },
                jugados = jugados[i], ganados = ganados[i],
                puntosRanking = ganados[i] * PUNTOS_VICTORIA,
                puntosFavor = favor[i], puntosContra = contra[i]
            )
        }.sortedWith(
            compareByDescending<PozoRankingFila> { it.media }
                .thenByDescending { it.puntosRanking }
                .thenByDescending { it.diferencia }
                .thenByDescending { it.puntosFavor }
        )
    }
}
