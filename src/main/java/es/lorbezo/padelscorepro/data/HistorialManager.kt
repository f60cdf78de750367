/*
 * Keeps saved matches as one JSON array string under a single key in private SharedPreferences.
 * Each operation loads the whole array. Saving appends an entry, and deleting rebuilds the array
 * without matching ids. Both then write the full string back with apply(), which updates the
 * in-memory preferences at once and writes to disk in the background. Entries are stored oldest
 * first and returned newest first.
 */
package es.lorbezo.padelscorepro.data

import android.content.Context

import org.json.JSONArray
import org.json.JSONObject

object HistorialManager {
    private const val PREFS_NAME = "PadelPrefs"
    private const val KEY_HISTORIAL = "historial_partidos"

    /**
     * No check for an existing id is made, so saving the same match twice stores two entries, and
     * eliminarPartido later removes both.
     */
    fun guardarPartido(context: Context, partido: PartidoGuardado) {
        val sp = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // With nothing stored, the "[]" fallback gives an empty array. A stored value that is not
        // a JSON array makes the JSONArray constructor throw to the caller.
        val historialStr = sp.getString(KEY_HISTORIAL, "[]")
        val arr = JSONArray(historialStr)

        val obj = JSONObject().apply {
            put("id", partido.id)
            put("fecha", partido.fecha)
            put("equipo1", partido.equipo1)
            put("equipo2", partido.equipo2)
            put("resultado", partido.resultado)
            put("duracion", partido.duracion)
            put("ptsE1", partido.ptsE1)
            put("ptsE2", partido.ptsE2)
            put("juegosE1", partido.juegosE1)
            put("juegosE2", partido.juegosE2)
            put("breaksE1", partido.breaksE1)
            put("breaksE2", partido.breaksE2)
            put("oroE1", partido.oroE1)
            put("oroE2", partido.oroE2)
            put("setsE1", partido.setsE1)
            put("setsE2", partido.setsE2)
            put("tipoPartido", partido.tipoPartido)
            put("saquesGanadosE1", partido.saquesGanadosE1)
            put("saquesPerdidosE1", partido.saquesPerdidosE1)
            put("saquesGanadosE2", partido.saquesGanadosE2)
            put("saquesPerdidosE2", partido.saquesPerdidosE2)
            // The point history and both duration lists are kept as JSON text inside string
            // values, not as nested arrays. ganadoresPorPunto parses historialPuntosJson again.
            put("historialPuntosJson", partido.historialPuntosJson)
            put("duracionSetsJson", partido.duracionSetsJson)
            put("duracionesJuegosJson", partido.duracionesJuegosJson)
        }

        arr.put(obj)
        sp.edit().putString(KEY_HISTORIAL, arr.toString()).apply()
    }

    /**
     * Keys missing from an entry fall back to zero, "", "CLÁSICO" or "[]". An element that is not
     * a JSON object makes getJSONObject throw.
     */
    fun obtenerHistorial(context: Context): List<PartidoGuardado> {
        val sp = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val historialStr = sp.getString(KEY_HISTORIAL, "[]")
        val arr = JSONArray(historialStr)
        val lista = mutableListOf<PartidoGuardado>()

        for (i in 0 until arr.length()) {
            val obj = arr.getJSONObject(i)
            lista.add(
                PartidoGuardado(
                    id = obj.optLong("id", 0L),
                    fecha = obj.optString("fecha", ""),
                    equipo1 = obj.optString("equipo1", ""),
                    equipo2 = obj.optString("equipo2", ""),
                    resultado = obj.optString("resultado", ""),
                    duracion = obj.optString("duracion", ""),
                    ptsE1 = obj.optInt("ptsE1", 0),
                    ptsE2 = obj.optInt("ptsE2", 0),
                    juegosE1 = obj.optInt("juegosE1", 0),
                    juegosE2 = obj.optInt("juegosE2", 0),
                    breaksE1 = obj.optInt("breaksE1", 0),
                    breaksE2 = obj.optInt("breaksE2", 0),
                    oroE1 = obj.optInt("oroE1", 0),
                    oroE2 = obj.optInt("oroE2", 0),
                    setsE1 = obj.optInt("setsE1", 0),
                    setsE2 = obj.optInt("setsE2", 0),
                    tipoPartido = obj.optString("tipoPartido", "CLÁSICO"),
                    saquesGanadosE1 = obj.optInt("saquesGanadosE1", 0),
                    saquesPerdidosE1 = obj.optInt("saquesPerdidosE1", 0),
                    saquesGanadosE2 = obj.optInt("saquesGanadosE2", 0),
                    saquesPerdidosE2 = obj.optInt("saquesPerdidosE2", 0),
                    historialPuntosJson = obj.optString("historialPuntosJson", "[]"),
                    duracionSetsJson = obj.optString("duracionSetsJson", "[]"),
                    duracionesJuegosJson = obj.optString("duracionesJuegosJson", "[]"),
                )
            )
        }
        // Reversing the append order makes index 0 the most recently saved match.
        return lista.reversed()
    }

    /**
     * Entries without an id read as 0L, so passing 0 deletes all of them. An id that matches
     * nothing rewrites the array unchanged.
     */
    fun eliminarPartido(context: Context, id: Long) {
        val sp = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val historialStr = sp.getString(KEY_HISTORIAL, "[]")
        val arr = JSONArray(historialStr)
        val nuevoArr = JSONArray()

        for (i in 0 until arr.length()) {
            val obj = arr.getJSONObject(i)
            if (obj.optLong("id", 0L) != id) {
                nuevoArr.put(obj)
            }
        }
        sp.edit().putString(KEY_HISTORIAL, nuevoArr.toString()).apply()
    }
}
