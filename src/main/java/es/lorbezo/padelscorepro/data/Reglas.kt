/*
 * Keeps the padel score as pure functions over EstadoPartido: sumarPunto returns a new copy with
 * the point, the stats and a history line added, then closes the game, the set and the match in
 * that order, each stage reached only when the one before it closes. The server is never stored.
 * indiceSaque derives a slot in ordenSaque from games played plus tie-break points, and
 * jugadorAlSaque and equipoAlSaque both read that slot, so ordenSaque has to be filled with
 * ordenDeSaque before play. partidoGuardado turns any state, finished or not, into the record kept
 * in the history.
 */
package es.lorbezo.padelscorepro.data

import es.lorbezo.padelscorepro.ui.components.formatearTiempo
import es.lorbezo.padelscorepro.ui.components.obtenerTextoPuntosUI
import org.json.JSONArray
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Reglas del marcador como funciones puras sobre EstadoPartido. ordenSaque lleva los cuatro
 * saques en orden; sus posiciones pares son del equipo que empieza sacando.
 */
fun ordenDeSaque(e: EstadoPartido, equipoEmpieza: Int): List<String> {
    // When primerSaqueE1 is 1, p2 goes before p1, so slot 0 holds the team's first server. With p1
    // = "Ana", p2 = "Bea" and primerSaqueE1 = 1, the result is ["Bea", "Ana"].
    val e1 = listOf(e.p1, e.p2).let { if (e.primerSaqueE1 == 1) it.reversed() else it }
    val e2 = listOf(e.p3, e.p4).let { if (e.primerSaqueE2 == 1) it.reversed() else it }
    // The starting team fills the first and third slots. Because the teams alternate a, b, a, b,
    // every even slot belongs to the starting team, and equipoAlSaque depends on that.
    val (a, b) = if (equipoEmpieza == 1) e1 to e2 else e2 to e1
    return listOf(a[0], b[0], a[1], b[1])
}

/** Índice en ordenSaque de quien saca: cambia cada juego y, en el tie-break, tras el primer punto y luego cada dos. */
private fun indiceSaque(e: EstadoPartido): Int {
    // Tie-break points add (points + 1) / 2. Traced, 0 points add 0, 1 and 2 add 1, and 3 and 4
    // add 2, so the serve changes after the first point and then every two.
    val extra = if (e.enTieBreak) (e.pts1 + e.pts2 + 1) / 2 else 0
    // Wraps around the four slots. With 5 games played and no tie-break, the slot is 1.
    return (e.totalJuegosJugados + extra) % 4
}

/**
 * If ordenSaque has fewer than four entries, for example when it was never built, this gives an
 * empty name instead of throwing.
 */
fun jugadorAlSaque(e: EstadoPartido): String = e.ordenSaque.getOrElse(indiceSaque(e)) { "" }

/**
 * An even slot means the starting team. When equipoEmpiezaSacando is 2 and the slot is odd, both
 * sides of the comparison are false, so the result is team 1.
 */
fun equipoAlSaque(e: EstadoPartido): Int =
    if ((indiceSaque(e) % 2 == 0) == (e.equipoEmpiezaSacando == 1)) 1 else 2

/** ¿Gana el juego quien tiene p puntos frente a o? */
private fun juegoGanado(e: EstadoPartido, p: Int, o: Int): Boolean = when {
    // Checked first, so no game-type rule applies inside a tie-break: the winner needs 7 points
    // and a lead of 2.
    e.enTieBreak -> p >= 7 && p - o >= 2
    // Golden point needs no margin, so at 3-3 the next point wins the game.
    e.tipoPartido == "PUNTO DE ORO" -> p >= 4
    // The first clause is normal advantage scoring. The second lets a 6-5 score win, so at 5-5 the
    // next point decides.
    e.tipoPartido == "STAR POINT" -> (p >= 4 && p - o >= 2) || (p == 6 && o == 5)
    else -> p >= 4 && p - o >= 2
}

/**
 * Each side is formatted from its own points against the rival's, because obtenerTextoPuntosUI
 * takes both counts in that order.
 */
fun textoMarcador(e: EstadoPartido): String {
    val a = obtenerTextoPuntosUI(e.pts1, e.pts2, e.enTieBreak, e.tipoPartido)
    val b = obtenerTextoPuntosUI(e.pts2, e.pts1, e.enTieBreak, e.tipoPartido)
    return "$a - $b. Juegos ${e.juegos1} - ${e.juegos2}. Sets ${e.sets1} - ${e.sets2}"
}

/** Suma un punto al equipo (1 o 2) y cierra juego, set y partido cuando tocan. */
fun sumarPunto(e: EstadoPartido, equipo: Int, ahora: Long = System.currentTimeMillis()): EstadoPartido {
    // Once the match is over the state comes back unchanged, so extra points are ignored.
    if (e.partidoTerminado) return e
    // Read before the point is added. In a tie-break the new point can move the serve, which would
    // credit the wrong team's serve stats.
    val saca = equipoAlSaque(e)
    // Marks the point played at 3-3 in golden point or at 5-5 in star point, never inside a
    // tie-break. It counts toward the winner's puntosOroGanados.
    val decisivo = !e.enTieBreak && ((e.tipoPartido == "PUNTO DE ORO" && e.pts1 == 3 && e.pts2 == 3) ||
            (e.tipoPartido == "STAR POINT" && e.pts1 == 5 && e.pts2 == 5))
    val nombre = if (equipo == 1) e.nombreEquipo1 else e.nombreEquipo2
    // Records the score before the point. The set number is sets1 + sets2 + 1, which is the set
    // being played.
    val linea = "Set ${e.sets1 + e.sets2 + 1} · ${e.juegos1}-${e.juegos2} · " +
            "${obtenerTextoPuntosUI(e.pts1, e.pts2, e.enTieBreak, e.tipoPartido)}-" +
            "${obtenerTextoPuntosUI(e.pts2, e.pts1, e.enTieBreak, e.tipoPartido)} (Punto $nombre)"
    // Running score, totals, decisive points and serve won or lost all change in one copy. The
    // serve stats go to the serving team, whichever team won the point.
    var n = e.copy(
        pts1 = e.pts1 + if (equipo == 1) 1 else 0,
        pts2 = e.pts2 + if (equipo == 2) 1 else 0,
        puntosTotalesE1 = e.puntosTotalesE1 + if (equipo == 1) 1 else 0,
        puntosTotalesE2 = e.puntosTotalesE2 + if (equipo == 2) 1 else 0,
        puntosOroGanadosE1 = e.puntosOroGanadosE1 + if (decisivo && equipo == 1) 1 else 0,
        puntosOroGanadosE2 = e.puntosOroGanadosE2 + if (decisivo && equipo == 2) 1 else 0,
        saquesGanadosE1 = e.saquesGanadosE1 + if (saca == 1 && equipo == 1) 1 else 0,
        saquesPerdidosE1 = e.saquesPerdidosE1 + if (saca == 1 && equipo == 2) 1 else 0,
        saquesGanadosE2 = e.saquesGanadosE2 + if (saca == 2 && equipo == 2) 1 else 0,
        saquesPerdidosE2 = e.saquesPerdidosE2 + if (saca == 2 && equipo == 1) 1 else 0,
        historialPuntos = e.historialPuntos + linea
    )
    // Points seen from the scorer's side after the increment. Only the scorer can have just won
    // the game.
    val (p, o) = if (equipo == 1) n.pts1 to n.pts2 else n.pts2 to n.pts1
    if (!juegoGanado(n, p, o)) return n

    // Juego cerrado
    val rotura = !e.enTieBreak && saca != equipo
    // Closing a game resets the points. A break counts only outside a tie-break and only when the
    // receiving team wins. The game's duration is measured from tiempoInicioJuegoActual, which
    // then restarts at ahora.
    n = n.copy(
        pts1 = 0, pts2 = 0,
        juegos1 = n.juegos1 + if (equipo == 1) 1 else 0,
        juegos2 = n.juegos2 + if (equipo == 2) 1 else 0,
        breaksE1 = n.breaksE1 + if (rotura && equipo == 1) 1 else 0,
        breaksE2 = n.breaksE2 + if (rotura && equipo == 2) 1 else 0,
        totalJuegosJugados = n.totalJuegosJugados + 1,
        duracionesJuegos = n.duracionesJuegos + (ahora - n.tiempoInicioJuegoActual),
        tiempoInicioJuegoActual = ahora
    )
    val (g, og) = if (equipo == 1) n.juegos1 to n.juegos2 else n.juegos2 to n.juegos1
    // Winning a tie-break game always closes the set, judged on the state before the point.
    // Otherwise the winner needs juegosParaSet games and a lead of 2: with 6, a 6-4 closes the set
    // and 6-5 does not.
    val setGanado = e.enTieBreak || (g >= n.juegosParaSet && g - og >= 2)
    if (!setGanado) {
        // The tie-break starts only when both teams reach juegosParaSet, for example 6-6, and is
        // cleared again when the set closes.
        return n.copy(enTieBreak = n.juegos1 == n.juegosParaSet && n.juegos2 == n.juegosParaSet)
    }

    // Set cerrado
    n = n.copy(
        sets1 = n.sets1 + if (equipo == 1) 1 else 0,
        sets2 = n.sets2 + if (equipo == 2) 1 else 0,
        historialSets = n.historialSets + "${n.juegos1}-${n.juegos2}",
        duracionSets = n.duracionSets + (ahora - n.tiempoInicioSetActual),
        tiempoInicioSetActual = ahora,
        juegos1 = 0, juegos2 = 0, enTieBreak = false
    )
    // Uses the set counts after the increment. With setsParaGanar = 1, the first set won ends the
    // match.
    return n.copy(partidoTerminado = n.sets1 >= n.setsParaGanar || n.sets2 >= n.setsParaGanar)
}

/** Resultado del partido para el historial; si se termina antes de tiempo incluye el set en juego. */
fun partidoGuardado(e: EstadoPartido, ahora: Long = System.currentTimeMillis()): PartidoGuardado {
    // A match stopped mid-set gets the current games appended, for example "3-2". At 0-0 nothing
    // is appended.
    val sets = e.historialSets + if (e.juegos1 + e.juegos2 > 0) listOf("${e.juegos1}-${e.juegos2}") else emptyList()
    // Every entry must be two integers joined by "-", since each half goes through toInt. The
    // totals sum the first and second numbers of each set.
    val juegos = sets.map { s -> s.split("-").map { it.toInt() } }
    // Both the id and the date come from ahora. The three lists are stored as JSON array strings.
    return PartidoGuardado(
        id = ahora,
        fecha = SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault()).format(Date(ahora)),
        equipo1 = e.nombreEquipo1, equipo2 = e.nombreEquipo2,
        resultado = sets.joinToString(" / "),
        duracion = formatearTiempo(ahora - e.tiempoInicioPartido),
        ptsE1 = e.puntosTotalesE1, ptsE2 = e.puntosTotalesE2,
        juegosE1 = juegos.sumOf { it[0] }, juegosE2 = juegos.sumOf { it[1] },
        breaksE1 = e.breaksE1, breaksE2 = e.breaksE2,
        oroE1 = e.puntosOroGanadosE1, oroE2 = e.puntosOroGanadosE2,
        setsE1 = e.sets1, setsE2 = e.sets2,
        tipoPartido = e.tipoPartido,
        saquesGanadosE1 = e.saquesGanadosE1, saquesPerdidosE1 = e.saquesPerdidosE1,
        saquesGanadosE2 = e.saquesGanadosE2, saquesPerdidosE2 = e.saquesPerdidosE2,
        historialPuntosJson = JSONArray(e.historialPuntos).toString(),
        duracionSetsJson = JSONArray(e.duracionSets).toString(),
        duracionesJuegosJson = JSONArray(e.duracionesJuegos).toString()
    )
}
