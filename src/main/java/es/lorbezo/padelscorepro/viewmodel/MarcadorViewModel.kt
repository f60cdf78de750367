/*
 * Holds the current state of a padel match and a stack of earlier snapshots of that state,
 * exposing both as read-only StateFlows and copying each into a SavedStateHandle as JSON text, so
 * they come back when the ViewModel is created again from that handle. When the class is built,
 * init decodes the two strings separately, and a failure in either one is only logged. Each public
 * mutator first sets the flow's value and then re-encodes that whole part, through guardarEstado
 * for the state and through guardarHistorial with _estadoAJson for the stack. undoLast links the
 * two by popping the newest snapshot and making it the current state. The encoders and decoders
 * are hand-written key lists that must agree.
 */
package es.lorbezo.padelscorepro.viewmodel

import android.util.Log
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import es.lorbezo.padelscorepro.data.EstadoPartido
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONArray
import org.json.JSONObject

/**
 * Gets its SavedStateHandle through the constructor. That handle is the only place the class reads
 * or writes saved data, and init fills both flows below from it.
 */
class MarcadorViewModel(private val savedStateHandle: SavedStateHandle) : ViewModel() {

    companion object {
        /**
         * These are the handle keys for the two JSON strings. Renaming either key makes text saved
         * under the old name invisible, so init finds null and keeps the defaults.
         */
        private const val KEY_ESTADO = "estado_json"
        private const val KEY_HISTORIAL = "historial_json"
    }

    /**
     * Starts as the default EstadoPartido() and may be replaced in init. After that, only
     * updateEstado and undoLast assign it, and both call guardarEstado right after.
     */
    private val _estado = MutableStateFlow(EstadoPartido())
    /**
     * Observers get this read-only view. They see a new value only when a method here assigns
     * _estado.value.
     */
    val estado: StateFlow<EstadoPartido> = _estado.asStateFlow()

    /**
     * Stack of snapshots, oldest first. addHistorial appends at the end, and undoLast and
     * removeLastHistorial take from the end. Every change assigns a new list instead of mutating
     * the current one, so a list an observer already holds never changes under it.
     */
    private val _historial = MutableStateFlow<List<EstadoPartido>>(emptyList())
    val historial: StateFlow<List<EstadoPartido>> = _historial.asStateFlow()

    init {
        // Null until updateEstado or undoLast has saved once for this handle. In that case the
        // default from the field initializer stays.
        val estadoJson = savedStateHandle.get<String>(KEY_ESTADO)
        if (estadoJson != null) {
            try {
                // The JSONObject constructor throws on text that is not a JSON object. Control
                // then lands in the catch with the default state untouched.
                val obj = JSONObject(estadoJson)
                // The value is assigned only after the whole object is built, so a parse error
                // leaves the default state, never a half-restored one. Every missing key takes the
                // fallback given here; for example, a JSON with no "juegosParaSet" restores 6. The
                // three Uri fields are always restored as null, and guardarEstado never
                // writes them, so they do not survive a restore. This list must stay in step with
                // guardarEstado and _partidoDesdeJson, key by key and default by default.
                _estado.value = EstadoPartido(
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
                    ordenSaque = _optStringList(obj, "ordenSaque"),
                    pts1 = obj.optInt("pts1", 0),
                    pts2 = obj.optInt("pts2", 0),
                    juegos1 = obj.optInt("juegos1", 0),
                    juegos2 = obj.optInt("juegos2", 0),
                    sets1 = obj.optInt("sets1", 0),
                    sets2 = obj.optInt("sets2", 0),
                    historialSets = _optStringList(obj, "historialSets"),
                    totalJuegosJugados = obj.optInt("totalJuegosJugados", 0),
                    enTieBreak = obj.optBoolean("enTieBreak", false),
                    tiempoInicioPartido = obj.optLong("tiempoInicioPartido", 0L),
                    tiempoInicioSetActual = obj.optLong("tiempoInicioSetActual", 0L),
                    tiempoInicioJuegoActual = obj.optLong("tiempoInicioJuegoActual", 0L),
                    duracionSets = _optLongList(obj, "duracionSets"),
                    duracionesJuegos = _optLongList(obj, "duracionesJuegos"),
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
                    historialPuntos = _optStringList(obj, "historialPuntos")
                )
            } catch (e: Exception) {
                // Errors from parsing, or from a list element that cannot be read, are logged and
                // swallowed. init does not clear the stored string, so it stays until the next
                // guardarEstado overwrites it.
                Log.e("MarcadorVM", "Error restaurando estado", e)
            }
        }

        // The history is decoded apart from the state, so a corrupt history does not undo a good
        // state restore, and a corrupt state does not undo a good history.
        val historialJson = savedStateHandle.get<String>(KEY_HISTORIAL)
        if (historialJson != null) {
            try {
                val arr = JSONArray(historialJson)
                // Entries are collected in a local list and published only after the loop. So one
                // bad element, for example a non-object at index 1 of three, leaves the history
                // empty rather than holding one entry.
                val lista = mutableListOf<EstadoPartido>()
                for (i in 0 until arr.length()) {
                    // getJSONObject throws when an element is not an object. Index order is kept,
                    // so the newest snapshot, which guardarHistorial wrote last, ends up last
                    // again.
                    lista.add(_partidoDesdeJson(arr.getJSONObject(i)))
                }
                _historial.value = lista
            } catch (e: Exception) {
                // As with the state, the error is only logged. _historial stays empty and the
                // stored string is left as it was.
                Log.e("MarcadorVM", "Error restaurando historial", e)
            }
        }
    }

    /**
     * Replaces the whole state and then saves it. The assignment must come first, because
     * guardarEstado encodes whatever _estado.value holds when it is called.
     */
    fun updateEstado(nuevo: EstadoPartido) {
        _estado.value = nuevo
        guardarEstado()
    }

    /**
     * Appends one snapshot and rewrites the full history string. Each call re-encodes every entry,
     * so the cost grows with the stack: the tenth call encodes ten objects.
     */
    fun addHistorial(estado: EstadoPartido) {
        _historial.value = _historial.value + estado
        guardarHistorial()
    }

    /**
     * Drops the newest snapshot without touching the current state, unlike undoLast. With an empty
     * stack it does nothing and writes nothing. For three entries, index 2 is removed from a copy,
     * and a new two-element list is then published and saved.
     */
    fun removeLastHistorial() {
        val nuevoHistorial = _historial.value.toMutableList()
        if (nuevoHistorial.isNotEmpty()) {
            nuevoHistorial.removeAt(nuevoHistorial.lastIndex)
            _historial.value = nuevoHistorial
            guardarHistorial()
        }
    }

    /**
     * Looks at the newest snapshot without removing it or saving anything. Returns null when the
     * stack is empty.
     */
    fun getLastHistorial(): EstadoPartido? = _historial.value.lastOrNull()

    /**
     * The handle then holds an empty JSON array rather than no value, and init restores that as an
     * empty history.
     */
    fun clearHistorial() {
        _historial.value = emptyList()
        guardarHistorial()
    }

    /**
     * Pops the newest snapshot, makes it the current state and returns it. With history [A, B] and
     * current state C, the result is history [A] and current state B, and B is returned. C is
     * dropped and pushed nowhere, so a second call gives A. On an empty stack nothing changes,
     * nothing is saved and null is returned.
     */
    fun undoLast(): EstadoPartido? {
        val nuevoHistorial = _historial.value.toMutableList()
        if (nuevoHistorial.isNotEmpty()) {
            val estadoRestaurado = nuevoHistorial.removeAt(nuevoHistorial.lastIndex)
            _historial.value = nuevoHistorial
            // Both parts are saved here because this path uses neither updateEstado nor
            // removeLastHistorial. Afterwards the saved stack no longer holds the entry that is
            // now the saved state.
            guardarHistorial()
            _estado.value = estadoRestaurado
            guardarEstado()
            // An entry added in this process comes back as it was passed to addHistorial, with its
            // Uri fields as they were. Entries rebuilt in init carry null Uris.
            return estadoRestaurado
        }
        return null
    }

    /**
     * Encodes the current state key by key, using the same keys as _estadoAJson, and stores the
     * text under KEY_ESTADO. None of the three Uri fields gets a key. A field added to
     * EstadoPartido must be added here, in _estadoAJson and in both decoders, or it quietly falls
     * back to its default after a restore.
     */
    private fun guardarEstado() {
        val obj = JSONObject().apply {
            put("mostrandoSplash", _estado.value.mostrandoSplash)
            put("mostrandoHistorial", _estado.value.mostrandoHistorial)
            put("configStep", _estado.value.configStep)
            put("modoArmadoEquipos", _estado.value.modoArmadoEquipos)
            put("modoEleccionPuntuacion", _estado.value.modoEleccionPuntuacion)
            put("modoSorteo", _estado.value.modoSorteo)
            put("mostrandoSorteo", _estado.value.mostrandoSorteo)
            put("mostrandoSorteoManual", _estado.value.mostrandoSorteoManual)
            put("mostrandoCalentamiento", _estado.value.mostrandoCalentamiento)
            put("calentamientoConMusica", _estado.value.calentamientoConMusica)
            put("configurando", _estado.value.configurando)
            put("partidoTerminado", _estado.value.partidoTerminado)
            put("usarCamara", _estado.value.usarCamara)
            put("grabarVideo", _estado.value.grabarVideo)
            put("usarVoz", _estado.value.usarVoz)
            put("gestoPuntoLocal", _estado.value.gestoPuntoLocal)
            put("gestoPuntoVisitante", _estado.value.gestoPuntoVisitante)
            put("gestoDeshacer", _estado.value.gestoDeshacer)
            put("gestoGrabar", _estado.value.gestoGrabar)
            put("tipoPartido", _estado.value.tipoPartido)
            put("esPartidoPersonalizado", _estado.value.esPartidoPersonalizado)
            put("juegosParaSet", _estado.value.juegosParaSet)
            put("setsParaGanar", _estado.value.setsParaGanar)
            put("nombreEquipo1", _estado.value.nombreEquipo1)
            put("nombreEquipo2", _estado.value.nombreEquipo2)
            put("p1", _estado.value.p1)
            put("p2", _estado.value.p2)
            put("p3", _estado.value.p3)
            put("p4", _estado.value.p4)
            put("primerSaqueE1", _estado.value.primerSaqueE1)
            put("primerSaqueE2", _estado.value.primerSaqueE2)
            put("equipoEmpiezaSacando", _estado.value.equipoEmpiezaSacando)
            put("ganadorSorteo", _estado.value.ganadorSorteo)
            // List fields go in as JSON arrays built by the JSONArray collection constructor.
            // Decoding reads them back with _optStringList and _optLongList.
            put("ordenSaque", JSONArray(_estado.value.ordenSaque))
            put("pts1", _estado.value.pts1)
            put("pts2", _estado.value.pts2)
            put("juegos1", _estado.value.juegos1)
            put("juegos2", _estado.value.juegos2)
            put("sets1", _estado.value.sets1)
            put("sets2", _estado.value.sets2)
            put("historialSets", JSONArray(_estado.value.historialSets))
            put("totalJuegosJugados", _estado.value.totalJuegosJugados)
            put("enTieBreak", _estado.value.enTieBreak)
            // Timestamps are written as Long and read back with optLong, which keeps values beyond
            // the Int range that optInt would cut down.
            put("tiempoInicioPartido", _estado.value.tiempoInicioPartido)
            put("tiempoInicioSetActual", _estado.value.tiempoInicioSetActual)
            put("tiempoInicioJuegoActual", _estado.value.tiempoInicioJuegoActual)
            put("duracionSets", JSONArray(_estado.value.duracionSets))
            put("duracionesJuegos", JSONArray(_estado.value.duracionesJuegos))
            put("breaksE1", _estado.value.breaksE1)
            put("breaksE2", _estado.value.breaksE2)
            put("puntosTotalesE1", _estado.value.puntosTotalesE1)
            put("puntosTotalesE2", _estado.value.puntosTotalesE2)
            put("puntosOroGanadosE1", _estado.value.puntosOroGanadosE1)
            put("puntosOroGanadosE2", _estado.value.puntosOroGanadosE2)
            put("saquesGanadosE1", _estado.value.saquesGanadosE1)
            put("saquesPerdidosE1", _estado.value.saquesPerdidosE1)
            put("saquesGanadosE2", _estado.value.saquesGanadosE2)
            put("saquesPerdidosE2", _estado.value.saquesPerdidosE2)
            put("historialPuntos", JSONArray(_estado.value.historialPuntos))
        }
        // The handle keeps only the latest string, and each call replaces the previous one.
        savedStateHandle[KEY_ESTADO] = obj.toString()
    }

    /**
     * Re-encodes every snapshot in stack order and stores the array under KEY_HISTORIAL. The
     * stored text always covers the whole current list, never just the change.
     */
    private fun guardarHistorial() {
        val arr = JSONArray()
        for (partido in _historial.value) {
            arr.put(_estadoAJson(partido))
        }
        savedStateHandle[KEY_HISTORIAL] = arr.toString()
    }

    /**
     * Reads an array of strings under a key. A missing key or a non-array value gives an empty
     * list. An element that getString cannot read throws to the caller, which in init ends the
     * restore of that whole part.
     */
    private fun _optStringList(obj: JSONObject, key: String): List<String> {
        val arr = obj.optJSONArray(key) ?: return emptyList()
        return (0 until arr.length()).map { arr.getString(it) }
    }

    /**
     * Works like _optStringList for Long values. An element getLong cannot read throws, and the
     * restore that called it stops.
     */
    private fun _optLongList(obj: JSONObject, key: String): List<Long> {
        val arr = obj.optJSONArray(key) ?: return emptyList()
        return (0 until arr.length()).map { arr.getLong(it) }
    }

    /**
     * Mirrors the decoding in init, including the same defaults and the three null Uri fields,
     * for one history entry. The two must be changed together.
     */
    private fun _partidoDesdeJson(obj: JSONObject): EstadoPartido {
        // Missing keys fall back field by field, so partial entries still decode. Only an
        // unreadable list element or a non-object entry makes the history restore fail.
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
            ordenSaque = _optStringList(obj, "ordenSaque"),
            pts1 = obj.optInt("pts1", 0),
            pts2 = obj.optInt("pts2", 0),
            juegos1 = obj.optInt("juegos1", 0),
            juegos2 = obj.optInt("juegos2", 0),
            sets1 = obj.optInt("sets1", 0),
            sets2 = obj.optInt("sets2", 0),
            historialSets = _optStringList(obj, "historialSets"),
            totalJuegosJugados = obj.optInt("totalJuegosJugados", 0),
            enTieBreak = obj.optBoolean("enTieBreak", false),
            tiempoInicioPartido = obj.optLong("tiempoInicioPartido", 0L),
            tiempoInicioSetActual = obj.optLong("tiempoInicioSetActual", 0L),
            tiempoInicioJuegoActual = obj.optLong("tiempoInicioJuegoActual", 0L),
            duracionSets = _optLongList(obj, "duracionSets"),
            duracionesJuegos = _optLongList(obj, "duracionesJuegos"),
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
            historialPuntos = _optStringList(obj, "historialPuntos")
        )
    }

    /**
     * Per-entry encoder for guardarHistorial. Like guardarEstado, it leaves out the Uri fields, so
     * _partidoDesdeJson sets them to null.
     */
    private fun _estadoAJson(estado: EstadoPartido): JSONObject {
        val obj = JSONObject()
        obj.put("mostrandoSplash", estado.mostrandoSplash)
        obj.put("mostrandoHistorial", estado.mostrandoHistorial)
        obj.put("configStep", estado.configStep)
        obj.put("modoArmadoEquipos", estado.modoArmadoEquipos)
        obj.put("modoEleccionPuntuacion", estado.modoEleccionPuntuacion)
        obj.put("modoSorteo", estado.modoSorteo)
        obj.put("mostrandoSorteo", estado.mostrandoSorteo)
        obj.put("mostrandoSorteoManual", estado.mostrandoSorteoManual)
        obj.put("mostrandoCalentamiento", estado.mostrandoCalentamiento)
        obj.put("calentamientoConMusica", estado.calentamientoConMusica)
        obj.put("configurando", estado.configurando)
        obj.put("partidoTerminado", estado.partidoTerminado)
        obj.put("usarCamara", estado.usarCamara)
        obj.put("grabarVideo", estado.grabarVideo)
        obj.put("usarVoz", estado.usarVoz)
        obj.put("gestoPuntoLocal", estado.gestoPuntoLocal)
        obj.put("gestoPuntoVisitante", estado.gestoPuntoVisitante)
        obj.put("gestoDeshacer", estado.gestoDeshacer)
        obj.put("gestoGrabar", estado.gestoGrabar)
        obj.put("tipoPartido", estado.tipoPartido)
        obj.put("esPartidoPersonalizado", estado.esPartidoPersonalizado)
        obj.put("juegosParaSet", estado.juegosParaSet)
        obj.put("setsParaGanar", estado.setsParaGanar)
        obj.put("nombreEquipo1", estado.nombreEquipo1)
        obj.put("nombreEquipo2", estado.nombreEquipo2)
        obj.put("p1", estado.p1)
        obj.put("p2", estado.p2)
        obj.put("p3", estado.p3)
        obj.put("p4", estado.p4)
        obj.put("primerSaqueE1", estado.primerSaqueE1)
        obj.put("primerSaqueE2", estado.primerSaqueE2)
        obj.put("equipoEmpiezaSacando", estado.equipoEmpiezaSacando)
        obj.put("ganadorSorteo", estado.ganadorSorteo)
        obj.put("ordenSaque", JSONArray(estado.ordenSaque))
        obj.put("pts1", estado.pts1)
        obj.put("pts2", estado.pts2)
        obj.put("juegos1", estado.juegos1)
        obj.put("juegos2", estado.juegos2)
        obj.put("sets1", estado.sets1)
        obj.put("sets2", estado.sets2)
        obj.put("historialSets", JSONArray(estado.historialSets))
        obj.put("totalJuegosJugados", estado.totalJuegosJugados)
        obj.put("enTieBreak", estado.enTieBreak)
        obj.put("tiempoInicioPartido", estado.tiempoInicioPartido)
        obj.put("tiempoInicioSetActual", estado.tiempoInicioSetActual)
        obj.put("tiempoInicioJuegoActual", estado.tiempoInicioJuegoActual)
        obj.put("duracionSets", JSONArray(estado.duracionSets))
        obj.put("duracionesJuegos", JSONArray(estado.duracionesJuegos))
        obj.put("breaksE1", estado.breaksE1)
        obj.put("breaksE2", estado.breaksE2)
        obj.put("puntosTotalesE1", estado.puntosTotalesE1)
        obj.put("puntosTotalesE2", estado.puntosTotalesE2)
        obj.put("puntosOroGanadosE1", estado.puntosOroGanadosE1)
        obj.put("puntosOroGanadosE2", estado.puntosOroGanadosE2)
        obj.put("saquesGanadosE1", estado.saquesGanadosE1)
        obj.put("saquesPerdidosE1", estado.saquesPerdidosE1)
        obj.put("saquesGanadosE2", estado.saquesGanadosE2)
        obj.put("saquesPerdidosE2", estado.saquesPerdidosE2)
        obj.put("historialPuntos", JSONArray(estado.historialPuntos))
        // Builds a new object on every call, which guardarHistorial puts straight into its array.
        return obj
    }
}
