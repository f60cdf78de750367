/*
 * Tests PozoEngine, which builds the round schedule of a pozo and ranks its players from the
 * matches played. The schedule test checks 5 and 7 players: the round count, two-player teams,
 * four distinct players on court, the resting list and a balanced number of matches per player.
 * The ranking test passes a hand-built EstadoPozo with one unfinished match and checks the
 * resulting order and fields.
 */
package es.lorbezo.padelscorepro.pozo

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class PozoEngineTest {

    @Test
    fun calendarioConCuatroEnPistaYElRestoDescansando() {
        // Three players cannot fill a court, so the schedule is empty.
        assertTrue(PozoEngine.generarCalendario(3).isEmpty())
        for (n in listOf(5, 7)) {
            val calendario = PozoEngine.generarCalendario(n)
            assertEquals(PozoEngine.rondasRecomendadas(n), calendario.size)
            val partidos = IntArray(n)
            calendario.forEach { p ->
                val enPista = p.equipoA + p.equipoB
                assertEquals(2, p.equipoA.size)
                assertEquals(4, enPista.toSet().size)
                assertEquals((0 until n) - enPista.toSet(), p.descansan)
                enPista.forEach { partidos[it]++ }
            }
            // The number of matches per player differs by at most one across the schedule.
            assertTrue(partidos.max() - partidos.min() <= 1)
        }
    }

    @Test
    fun rankingPorMediaLuegoVictoriasSinContarLosNoJugados() {
        val e = EstadoPozo(
            nombres = (1..12).map { "J$it" },
            partidos = listOf(
                PozoPartido(0, listOf(0, 1), listOf(2, 3), emptyList(), 5, 4, true),
                PozoPartido(1, listOf(4, 5), listOf(6, 7), emptyList(), 7, 6, true),
                PozoPartido(2, listOf(8, 9), listOf(10, 11), emptyList(), 5, 6, true),
                PozoPartido(3, listOf(2, 3), listOf(8, 9), emptyList(), 50, 0, false)
            )
        )
        // The unfinished 50-0 match is left out, so players 2 and 3 rank on their single 4-5 loss.
        val ranking = PozoEngine.calcularRanking(e)
        // Media 7, then media 6 with a win before media 6 without, then 5 likewise, then 4.
        assertEquals(listOf(4, 5, 10, 11, 6, 7, 0, 1, 8, 9, 2, 3), ranking.map { it.jugadorIdx })
        // Players 10 and 11 won their match 6-5, which gives them exactly PUNTOS_VICTORIA.
        assertEquals(PozoEngine.PUNTOS_VICTORIA, ranking.first { it.jugadorIdx == 10 }.puntosRanking)
        assertEquals(1, ranking.first { it.jugadorIdx == 2 }.jugados)
    }
}
