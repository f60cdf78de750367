/*
 * Checks the scoring rules of EstadoPartido by folding sequences of point winners through
 * sumarPunto and asserting points, games, sets, tie-break state and serve order. Every test starts
 * from base, a configured Rojos-Azules match with four named players, and derives new states with
 * copy and the two fold helpers. Each derived state is a separate value, so earlier states stay
 * usable for further branches. The last checks go through partidoGuardado and ganadoresPorPunto to
 * see what a saved match reports.
 */
package es.lorbezo.padelscorepro.data

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class ReglasTest {
    /**
     * ordenDeSaque needs the finished state as its input, so it is filled in afterwards through
     * let and copy rather than in the constructor.
     */
    private val base = EstadoPartido(
        configurando = false, nombreEquipo1 = "Rojos", nombreEquipo2 = "Azules",
        p1 = "Ana", p2 = "Bea", p3 = "Carla", p4 = "Dani"
    ).let { it.copy(ordenSaque = ordenDeSaque(it, 1)) }

    /**
     * Applies one point per listed team, in order, each with the same 1000L argument; for example
     * puntos(1, 2) scores for team 1 and then for team 2.
     */
    private fun EstadoPartido.puntos(vararg equipos: Int) = equipos.fold(this) { e, eq -> sumarPunto(e, eq, 1000L) }
    /**
     * Four straight points close a game only from 0-0 points, which holds each time these tests
     * call it.
     */
    private fun EstadoPartido.juegos(equipo: Int, n: Int) = (1..n).fold(this) { e, _ -> e.puntos(equipo, equipo, equipo, equipo) }
    /**
     * pts1 and pts2 count raw points, so these six alternating points leave 3-3, that is 40-40.
     */
    private val deuce = intArrayOf(1, 2, 1, 2, 1, 2)

    @Test
    fun clasicoJuegaVentajasHastaDosDeDiferencia() {
        // From 3-3 the points 1, 2, 1 give 5-4: team 1 has the advantage but leads by only one, so
        // no game yet.
        val e = base.puntos(*deuce, 1, 2, 1)
        assertEquals(5 to 4, e.pts1 to e.pts2)
        assertEquals(0, e.juegos1)
        // The next point makes 6-4, a two-point lead, which closes the game and resets both counts
        // to 0.
        val g = e.puntos(1)
        assertEquals(1 to 0, g.juegos1 to g.juegos2)
        assertEquals(0 to 0, g.pts1 to g.pts2)
    }

    @Test
    fun puntoDeOroDecideA40IgualesYCuentaElPuntoDecisivo() {
        // At 3-3 in this mode the next point, here team 2's, wins the game outright and is counted
        // as a golden point for team 2.
        val e = base.copy(tipoPartido = "PUNTO DE ORO").puntos(*deuce, 2)
        assertEquals(0 to 1, e.juegos1 to e.juegos2)
        assertEquals(0 to 1, e.puntosOroGanadosE1 to e.puntosOroGanadosE2)
    }

    @Test
    fun starPointDaDosVentajasYLuegoPuntoDecisivo() {
        val sp = base.copy(tipoPartido = "STAR POINT")
        // AD1 ganada: juego
        assertEquals(1, sp.puntos(*deuce, 1, 1).juegos1)
        // D1 -> D2 -> SP: el siguiente punto gana
        val e = sp.puntos(*deuce, 1, 2, 1, 2)
        // Two lost advantages leave the raw count level at 5-5 without deciding the game.
        assertEquals(5 to 5, e.pts1 to e.pts2)
        // Team 2 takes the decisive point, which counts in puntosOroGanadosE2 just like a golden
        // point.
        val g = e.puntos(2)
        assertEquals(0 to 1, g.juegos1 to g.juegos2)
        assertEquals(1, g.puntosOroGanadosE2)
    }

    @Test
    fun setsTieBreakYFinDelPartido() {
        // 5-5 y 7-5: sin tie-break; 6-5 no cierra el set
        val e55 = (1..5).fold(base) { e, _ -> e.juegos(1, 1).juegos(2, 1) }
        // One game to team 1 from 5-5 gives 6-5, so sets1 stays 0.
        val e65 = e55.juegos(1, 1)
        assertEquals(6 to 0, e65.juegos1 to e65.sets1)
        // Two games to team 1 from 5-5 give 7-5, the first entry of historialSets.
        assertEquals(listOf("7-5"), e55.juegos(1, 2).historialSets)
        // 6-6: tie-break a 7 con dos de diferencia; el set acaba 7-6
        val tb = e55.juegos(1, 1).juegos(2, 1)
        assertTrue(tb.enTieBreak)
        // Thirteen alternating points from 0-0 leave the tie-break at 7-6, one short of a
        // two-point margin, so the set is still open.
        val tb66 = tb.puntos(1, 2, 1, 2, 1, 2, 1, 2, 1, 2, 1, 2, 1)
        assertEquals(0, tb66.sets1)
        // The fourteenth point makes 8-6 and closes the set, recorded by games as 7-6 rather than
        // by tie-break points.
        val set = tb66.puntos(1)
        assertEquals(listOf("7-6"), set.historialSets)
        assertFalse(set.enTieBreak)
        // El partido acaba al llegar a setsParaGanar y ya no admite puntos
        val fin = set.juegos(1, 6)
        assertTrue(fin.partidoTerminado)
        assertEquals(listOf("7-6", "6-0"), fin.historialSets)
        // A finished match ignores further points: sumarPunto returns an equal state.
        assertEquals(fin, fin.puntos(2))
        // resultado joins the historialSets entries with " / ".
        assertEquals("7-6 / 6-0", partidoGuardado(fin).resultado)
    }

    @Test
    fun ordenDeSaqueRoturasYEstadisticasDeSaque() {
        // The serve order is recomputed with 2 after changing which team starts serving and
        // primerSaqueE1.
        val e = base.copy(primerSaqueE1 = 1, equipoEmpiezaSacando = 2).let { it.copy(ordenSaque = ordenDeSaque(it, 2)) }
        assertEquals(listOf("Carla", "Bea", "Dani", "Ana"), e.ordenSaque)
        assertEquals("Carla" to 2, jugadorAlSaque(e) to equipoAlSaque(e))
        // Saca el equipo 2 y gana el 1: rotura
        val r = e.juegos(1, 1)
        assertEquals(1 to 0, r.breaksE1 to r.breaksE2)
        // Each of those four points is a serve lost by team 2, while team 1, which did not serve,
        // wins none.
        assertEquals(4 to 0, r.saquesPerdidosE2 to r.saquesGanadosE1)
        // After the game the serve passes to the next entry of ordenSaque, Bea of team 1.
        assertEquals("Bea" to 1, jugadorAlSaque(r) to equipoAlSaque(r))
        // En el tie-break cambia tras el primer punto y luego cada dos
        val tb = base.copy(enTieBreak = true, totalJuegosJugados = 12)
        // For 0 to 4 points played, Ana serves the first point, Carla the next two and Bea the two
        // after that.
        assertEquals(listOf("Ana", "Carla", "Carla", "Bea", "Bea"), (0..4).map { n -> jugadorAlSaque(tb.copy(pts1 = n)) })
    }

    @Test
    fun historialDePuntosSeLeeConGanadoresPorPunto() {
        val e = base.puntos(1, 2, 2, 1, 1)
        assertTrue(e.historialPuntos.all { it.endsWith("(Punto Rojos)") || it.endsWith("(Punto Azules)") })
        // Each historialPuntos entry is read back from the saved match as the number of the team
        // that won the point.
        assertEquals(listOf(1, 2, 2, 1, 1), ganadoresPorPunto(partidoGuardado(e)))
    }
}
