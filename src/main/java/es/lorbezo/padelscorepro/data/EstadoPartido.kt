/*
 * Converts an EstadoPartido snapshot to and from a flat JSON string, and reads point winners from
 * a saved match. estadoAJsonString writes each stored property under a key equal to its name.
 * estadoDesdeJsonString reads the same keys back with optX calls whose fallbacks repeat the data
 * class defaults, so these two functions and the class must change together. Lists travel as JSON
 * arrays. ganadoresPorPunto works on PartidoGuardado instead, parsing its history string on its
 * own.
 */
package es.lorbezo.padelscorepro.data

import android.net.Uri
import org.json.JSONArray
import org.json.JSONObject

/**
 * Deduce el ganador de cada punto a partir del historial (líneas del tipo "… (Punto Equipo1)").
 * Solo 1 o 2 (equipo); las líneas sin un equipo reconocido se omiten.
 */
fun ganadoresPorPunto(p: PartidoGuardado): List<Int> {
    // Captures everything between "(Punto " and the last closing parenthesis at the end of the
    // line, with trailing whitespace allowed. "15-0 (Punto Equipo1)" gives "Equipo1", while a line
    // with text after that parenthesis does not match at all. Because .+ is greedy, "(Punto A)
    // (Punto B)" gives "A) (Punto B".
    val re = Regex("""\(Punto (.+)\)\s*$""")
    // Any exception while parsing, such as historialPuntosJson not being a JSON array, is caught
    // below and becomes an empty list, so a partly read history is never returned.
    return try {
        val arr = JSONArray(p.historialPuntosJson)
        buildList {
            for (i in 0 until arr.length()) {
                val line = arr.getString(i)
                // Lines without a "(Punto …)" suffix are skipped, so the result can be shorter
                // than the history array and its indexes need not line up with it.
                val m = re.find(line) ?: continue
                val who = m.groupValues[1].trim()
                // Names are trimmed and compared ignoring case, so "equipo a" matches "EQUIPO A".
                // If both teams share a name, every point goes to 1 because the first branch wins.
                // A name matching neither team adds nothing.
                when {
                    who.equals(p.equipo1, ignoreCase = true) -> add(1)
                    who.equals(p.equipo2, ignoreCase = true) -> add(2)
                }
            }
        }
    } catch (e: Exception) {
        emptyList()
    }
}

/**
 * Returns an empty list when the key is missing or not an array. Any JSONException from reading an
 * element is not caught here.
 */
private fun jsonStringList(obj: JSONObject, key: String): List<String> {
    val arr = obj.optJSONArray(key) ?: return emptyList()
    return List(arr.length()) { i -> arr.getString(i) }
}

/**
 * Works like jsonStringList but reads each element with getLong, so a non-numeric element throws
 * and aborts the whole estadoDesdeJsonString call.
 */
private fun jsonLongList(obj: JSONObject, key: String): List<Long> {
    val arr = obj.optJSONArray(key) ?: return emptyList()
    return List(arr.length()) { i -> arr.getLong(i) }
}

/**
 * Writes every property except the three Uri fields and mostrandoPozo, so after a round trip
 * mostrandoPozo comes back false. The key strings must stay identical to the ones read in
 * estadoDesdeJsonString, because a renamed key silently falls back to its default on load.
 */
fun estadoAJsonString(estado: EstadoPartido): String = JSONObject().apply {
    put("mostrandoSplash", estado.mostrandoSplash)
    put("mostrandoHistorial", estado.mostrandoHistorial)
    put("configStep", estado.configStep)
    put("modoArmadoEquipos", estado.modoArmadoEquipos)
    put("modoEleccionPuntuacion", estado.modoEleccionPuntuacion)
    put("modoSorteo", estado.modoSorteo)
    put("mostrandoSorteo", estado.mostrandoSorteo)
    put("mostrandoSorteoManual", estado.mostrandoSorteoManual)
    put("mostrandoCalentamiento", estado.mostrandoCalentamiento)
    put("calentamientoConMusica", estado.calentamientoConMusica)
    put("configurando", estado.configurando)
    put("partidoTerminado", estado.partidoTerminado)
    put("usarCamara", estado.usarCamara)
    put("grabarVideo", estado.grabarVideo)
    put("usarVoz", estado.usarVoz)
    put("gestoPuntoLocal", estado.gestoPuntoLocal)
    put("gestoPuntoVisitante", estado.gestoPuntoVisitante)
    put("gestoDeshacer", estado.gestoDeshacer)
    put("gestoGrabar", estado.gestoGrabar)
    put("tipoPartido", estado.tipoPartido)
    put("esPartidoPersonalizado", estado.esPartidoPersonalizado)
    put("juegosParaSet", estado.juegosParaSet)
    put("setsParaGanar", estado.setsParaGanar)
    put("nombreEquipo1", estado.nombreEquipo1)
    put("nombreEquipo2", estado.nombreEquipo2)
    put("p1", estado.p1)
    put("p2", estado.p2)
    put("p3", estado.p3)
    put("p4", estado.p4)
    put("primerSaqueE1", estado.primerSaqueE1)
    put("primerSaqueE2", estado.primerSaqueE2)
    put("equipoEmpiezaSacando", estado.equipoEmpiezaSacando)
    put("ganadorSorteo", estado.ganadorSorteo)
    // Lists become JSON arrays in their original order, which is what jsonStringList and
    // jsonLongList expect on the way back.
    put("ordenSaque", JSONArray(estado.ordenSaque))
    put("pts1", estado.pts1)
    put("pts2", estado.pts2)
    put("juegos1", estado.juegos1)
    put("juegos2", estado.juegos2)
    put("sets1", estado.sets1)
    put("sets2", estado.sets2)
    put("historialSets", JSONArray(estado.historialSets))
    put("totalJuegosJugados", estado.totalJuegosJugados)
    put("enTieBreak", estado.enTieBreak)
    // The three timestamps and the two duration lists keep full long precision, and the reader
    // takes them back with optLong and getLong rather than as ints.
    put("tiempoInicioPartido", estado.tiempoInicioPartido)
    put("tiempoInicioSetActual", estado.tiempoInicioSetActual)
    put("tiempoInicioJuegoActual", estado.tiempoInicioJuegoActual)
    put("duracionSets", JSONArray(estado.duracionSets))
    put("duracionesJuegos", JSONArray(estado.duracionesJuegos))
    put("breaksE1", estado.breaksE1)
    put("breaksE2", estado.breaksE2)
    put("puntosTotalesE1", estado.puntosTotalesE1)
    put("puntosTotalesE2", estado.puntosTotalesE2)
    put("puntosOroGanadosE1", estado.puntosOroGanadosE1)
    put("puntosOroGanadosE2", estado.puntosOroGanadosE2)
    put("saquesGanadosE1", estado.saquesGanadosE1)
    put("saquesPerdidosE1", estado.saquesPerdidosE1)
    put("saquesGanadosE2", estado.saquesGanadosE2)
    put("saquesPerdidosE2", estado.saquesPerdidosE2)
    put("historialPuntos", JSONArray(estado.historialPuntos))
}.toString()

/**
 * The JSONObject constructor throws JSONException on malformed text, and nothing here catches it,
 * unlike in ganadoresPorPunto. Every fallback equals the data class default, so "{}" yields the
 * same state as EstadoPartido().
 */
fun estadoDesdeJsonString(json: String): EstadoPartido {
    val obj = JSONObject(json)
    // The three Uri fields are not stored, so they always come back null.
    return EstadoPartido(
        mostrandoSplash = obj.optBoolean("mostrandoSplash", true),
        mostrandoHistorial = obj.optBoolean("mostrandoHistorial", false),
        configStep = obj.optInt("configStep", 0),
        modoArmadoEquipos = obj.optString("modoArmadoEquipos", "NORMAL"),
        modoEleccionPuntuacion = obj.optString("modoEleccionPuntuacion", "ALEATORIO"),
        modoSorteo = obj.optString("modoSorteo", "AUTOMATICO"),
        mostrandoSorteo = obj.optBoolean("mostrandoSorteo", false),
        mostrandoSorteoManual = obj.optBoolean("mostrandoSorteoManual", false),
        mostrandoCalentamiento = obj.optBoolean("mostrandoCalentamiento", false),
        calentamientoConMusica = obj.optBoolean("calentamientoConMusica", false),
        // Campo no guardado en el JSON
        cancionPersonalizadaUri = null,
        configurando = obj.optBoolean("configurando", true),
        partidoTerminado = obj.optBoolean("partidoTerminado", false),
        usarCamara = obj.optBoolean("usarCamara", true),
        grabarVideo = obj.optBoolean("grabarVideo", true),
        usarVoz = obj.optBoolean("usarVoz", false),
        gestoPuntoLocal = obj.optString("gestoPuntoLocal", "Pointing_Up"),
        gestoPuntoVisitante = obj.optString("gestoPuntoVisitante", "Victory"),
        gestoDeshacer = obj.optString("gestoDeshacer", "Closed_Fist"),
        gestoGrabar = obj.optString("gestoGrabar", "Open_Palm"),
        // Campos no guardados en el JSON
        sfxPuntoUri = null,
        sfxFinPartidoUri = null,
        tipoPartido = obj.optString("tipoPartido", "CLÁSICO"),
        esPartidoPersonalizado = obj.optBoolean("esPartidoPersonalizado", false),
        juegosParaSet = obj.optInt("juegosParaSet", 6),
        setsParaGanar = obj.optInt("setsParaGanar", 2),
        nombreEquipo1 = obj.optString("nombreEquipo1", "EQUIPO A"),
        nombreEquipo2 = obj.optString("nombreEquipo2", "EQUIPO B"),
        p1 = obj.optString("p1", "Jugador 1"),
        p2 = obj.optString("p2", "Jugador 2"),
        p3 = obj.optString("p3", "Jugador 3"),
        p4 = obj.optString("p4", "Jugador 4"),
        primerSaqueE1 = obj.optInt("primerSaqueE1", 0),
        primerSaqueE2 = obj.optInt("primerSaqueE2", 0),
        equipoEmpiezaSacando = obj.optInt("equipoEmpiezaSacando", 1),
        ganadorSorteo = obj.optInt("ganadorSorteo", 1),
        ordenSaque = jsonStringList(obj, "ordenSaque"),
        pts1 = obj.optInt("pts1", 0),
        pts2 = obj.optInt("pts2", 0),
        juegos1 = obj.optInt("juegos1", 0),
        juegos2 = obj.optInt("juegos2", 0),
        sets1 = obj.optInt("sets1", 0),
        sets2 = obj.optInt("sets2", 0),
        historialSets = jsonStringList(obj, "historialSets"),
        totalJuegosJugados = obj.optInt("totalJuegosJugados", 0),
        enTieBreak = obj.optBoolean("enTieBreak", false),
        tiempoInicioPartido = obj.optLong("tiempoInicioPartido", 0L),
        tiempoInicioSetActual = obj.optLong("tiempoInicioSetActual", 0L),
        tiempoInicioJuegoActual = obj.optLong("tiempoInicioJuegoActual", 0L),
        duracionSets = jsonLongList(obj, "duracionSets"),
        duracionesJuegos = jsonLongList(obj, "duracionesJuegos"),
        breaksE1 = obj.optInt("breaksE1", 0),
        breaksE2 = obj.optInt("breaksE2", 0),
        puntosTotalesE1 = obj.optInt("puntosTotalesE1", 0),
        puntosTotalesE2 = obj.optInt("puntosTotalesE2", 0),
        puntosOroGanadosE1 = obj.optInt("puntosOroGanadosE1", 0),
        puntosOroGanadosE2 = obj.optInt("puntosOroGanadosE2", 0),
        saquesGanadosE1 = obj.optInt("saquesGanadosE1", 0),
        saquesPerdidosE1 = obj.optInt("saquesPerdidosE1", 0),
        saquesGanadosE2 = obj.optInt("saquesGanadosE2", 0),
        saquesPerdidosE2 = obj.optInt("saquesPerdidosE2", 0),
        historialPuntos = jsonStringList(obj, "historialPuntos"),
    )
}

/**
 * Immutable snapshot of one match, covering the setup wizard flags through the score and
 * statistics. As a data class it gets equals and copy. A default changed here must also be changed
 * in the matching fallback of estadoDesdeJsonString.
 */
data class EstadoPartido(
    val mostrandoSplash: Boolean = true,
    val mostrandoHistorial: Boolean = false,

    // CONTROL DEL WIZARD
    val configStep: Int = 0,
    val modoArmadoEquipos: String = "NORMAL",
    val modoEleccionPuntuacion: String = "ALEATORIO",
    val modoSorteo: String = "AUTOMATICO",
    val mostrandoSorteo: Boolean = false,
    val mostrandoSorteoManual: Boolean = false,

    // CALENTAMIENTO
    val mostrandoCalentamiento: Boolean = false,
    val calentamientoConMusica: Boolean = false,
    val cancionPersonalizadaUri: Uri? = null,

    // NAVEGACIÓN Y OPCIONES
    val configurando: Boolean = true,
    val partidoTerminado: Boolean = false,
    val usarCamara: Boolean = true,
    val grabarVideo: Boolean = true,
    val usarVoz: Boolean = false,
    val gestoPuntoLocal: String = "Pointing_Up",
    val gestoPuntoVisitante: String = "Victory",
    val gestoDeshacer: String = "Closed_Fist",
    val gestoGrabar: String = "Open_Palm",
    val sfxPuntoUri: Uri? = null,
    val sfxFinPartidoUri: Uri? = null,

    // CONFIGURACIÓN DE REGLAS
    val tipoPartido: String = "CLÁSICO",
    val esPartidoPersonalizado: Boolean = false,
    val juegosParaSet: Int = 6,
    val setsParaGanar: Int = 2,

    // NOMBRES
    val nombreEquipo1: String = "EQUIPO A",
    val nombreEquipo2: String = "EQUIPO B",
    val p1: String = "Jugador 1",
    val p2: String = "Jugador 2",
    val p3: String = "Jugador 3",
    val p4: String = "Jugador 4",

    val primerSaqueE1: Int = 0,
    val primerSaqueE2: Int = 0,

    val equipoEmpiezaSacando: Int = 1,
    val ganadorSorteo: Int = 1,
    val ordenSaque: List<String> = emptyList(),

    // ESTADO DEL MARCADOR
    val pts1: Int = 0,
    val pts2: Int = 0,
    val juegos1: Int = 0,
    val juegos2: Int = 0,
    val sets1: Int = 0,
    val sets2: Int = 0,

    val historialSets: List<String> = emptyList(),

    val totalJuegosJugados: Int = 0,
    val enTieBreak: Boolean = false,

    // ESTADISTICAS AVANZADAS
    val tiempoInicioPartido: Long = 0L,
    val tiempoInicioSetActual: Long = 0L,
    val tiempoInicioJuegoActual: Long = 0L,
    val duracionSets: List<Long> = emptyList(),
    val duracionesJuegos: List<Long> = emptyList(),

    val breaksE1: Int = 0,
    val breaksE2: Int = 0,
    val puntosTotalesE1: Int = 0,
    val puntosTotalesE2: Int = 0,
    val puntosOroGanadosE1: Int = 0,
    val puntosOroGanadosE2: Int = 0,
    val saquesGanadosE1: Int = 0,
    val saquesPerdidosE1: Int = 0,
    val saquesGanadosE2: Int = 0,
    val saquesPerdidosE2: Int = 0,

    val historialPuntos: List<String> = emptyList(),

    val mostrandoPozo: Boolean = false
)
