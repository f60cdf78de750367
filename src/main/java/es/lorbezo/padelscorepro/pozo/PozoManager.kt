/*
 * Stores the single pozo in progress as one JSON object under one SharedPreferences key, and
 * guardar overwrites it each time. guardar flattens EstadoPozo and its list of PozoPartido into
 * JSON, and cargar rebuilds them, filling in defaults for absent keys. borrar removes the key, so
 * later cargar calls return null. guardar and cargar catch and log every exception: a failed save
 * writes nothing, and a failed load returns null, the same result as having no saved pozo.
 */
package es.lorbezo.padelscorepro.pozo

import android.content.Context
import android.util.Log
import org.json.JSONArray
import org.json.JSONObject

/**
 * Persistencia del pozo en curso en SharedPreferences (JSON).
 */
object PozoManager {

    private const val PREFS_NAME = "PadelPrefs"
    private const val KEY_POZO = "pozo_en_curso_json"

    fun guardar(context: Context, e: EstadoPozo) {
        try {
            val partidosArray = JSONArray()
            e.partidos.forEach { p ->
                partidosArray.put(JSONObject().apply {
                    put("ronda", p.ronda)
                    // The team and resting lists are Int lists, stored as JSON number arrays and
                    // read back through cargarLista.
                    put("equipoA", JSONArray(p.equipoA))
                    put("equipoB", JSONArray(p.equipoB))
                    put("descansan", JSONArray(p.descansan))
                    put("puntosA", p.puntosA)
                    put("puntosB", p.puntosB)
                    put("jugado", p.jugado)
                })
            }

            // These key names must match the ones cargar reads; a key renamed on one side only
            // falls back to its default on load.
            val obj = JSONObject().apply {
                put("configStep", e.configStep)
                put("configurando", e.configurando)
                put("numJugadores", e.numJugadores)
                put("nombres", JSONArray(e.nombres))
                put("aTiempo", e.aTiempo)
                put("minutosPorPartido", e.minutosPorPartido)
                put("puntosParaGanar", e.puntosParaGanar)
                put("partidos", partidosArray)
                put("usarCamara", e.usarCamara)
                put("usarVoz", e.usarVoz)
                put("rondaActual", e.rondaActual)
                put("enJuego", e.enJuego)
                put("tiempoInicio", e.tiempoInicio)
                put("puntosA", e.puntosA)
                put("puntosB", e.puntosB)
                put("partidoAcabado", e.partidoAcabado)
                put("pozoTerminado", e.pozoTerminado)
                put("guardadoEnHistorial", e.guardadoEnHistorial)
                put("historialPuntosPartido", JSONArray(e.historialPuntosPartido))
            }

            // This replaces any earlier saved state in full, with no merge.
            context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit().putString(KEY_POZO, obj.toString()).apply()
        } catch (ex: Exception) {
            Log.e("PozoManager", "Error guardando pozo", ex)
        }
    }

    fun cargar(context: Context): EstadoPozo? {
        return try {
            // The return null in the elvis leaves cargar at once when nothing was saved, without
            // logging anything.
            val json = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getString(KEY_POZO, null) ?: return null
            val obj = JSONObject(json)

            // Partido fields read with optInt or optBoolean and no default come back as 0 or false
            // when missing.
            val arr = obj.optJSONArray("partidos") ?: JSONArray()
            val partidos = (0 until arr.length()).map { i ->
                val p = arr.getJSONObject(i)
                PozoPartido(
                    ronda = p.optInt("ronda"),
                    equipoA = cargarLista(p, "equipoA"),
                    equipoB = cargarLista(p, "equipoB"),
                    descansan = cargarLista(p, "descansan"),
                    puntosA = p.optInt("puntosA"),
                    puntosB = p.optInt("puntosB"),
                    jugado = p.optBoolean("jugado")
                )
            }

            // A missing nombres key gives an empty list, and numJugadores is read on its own, so
            // the two sizes are not tied together here.
            val nombresArr = obj.optJSONArray("nombres") ?: JSONArray()

            // Valores por defecto para claves ausentes
            EstadoPozo(
                configStep = obj.optInt("configStep", 0),
                configurando = obj.optBoolean("configurando", true),
                numJugadores = obj.optInt("numJugadores", 5),
                nombres = (0 until nombresArr.length()).map { nombresArr.getString(it) },
                aTiempo = obj.optBoolean("aTiempo", true),
                minutosPorPartido = obj.optInt("minutosPorPartido", 10),
                puntosParaGanar = obj.optInt("puntosParaGanar", 16),
                usarCamara = obj.optBoolean("usarCamara", false),
                usarVoz = obj.optBoolean("usarVoz", false),
                partidos = partidos,
                rondaActual = obj.optInt("rondaActual", 0),
                enJuego = obj.optBoolean("enJuego", false),
                tiempoInicio = obj.optLong("tiempoInicio", 0L),
                puntosA = obj.optInt("puntosA", 0),
                puntosB = obj.optInt("puntosB", 0),
                historialPuntosPartido = run {
                    // Any element that is not a number makes getInt throw, so the whole load fails
                    // and cargar returns null.
                    val histArr = obj.optJSONArray("historialPuntosPartido") ?: JSONArray()
                    (0 until histArr.length()).map { histArr.getInt(it) }
                },
                partidoAcabado = obj.optBoolean("partidoAcabado", false),
                pozoTerminado = obj.optBoolean("pozoTerminado", false),
                guardadoEnHistorial = obj.optBoolean("guardadoEnHistorial", false)
            )
        } catch (ex: Exception) {
            // Corrupt text is logged but not removed, so every later cargar fails the same way
            // until guardar or borrar replaces it.
            Log.e("PozoManager", "Error cargando pozo", ex)
            null
        }
    }

    /**
     * A missing key gives an empty list; a non-numeric element throws, and cargar's catch turns
     * that into null.
     */
    private fun cargarLista(p: JSONObject, k: String): List<Int> {
        val a = p.optJSONArray(k) ?: return emptyList()
        return (0 until a.length()).map { a.getInt(it) }
    }

    /**
     * This call has no try, unlike guardar and cargar. After it, cargar returns null until guardar
     * runs again.
     */
    fun borrar(context: Context) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().remove(KEY_POZO).apply()
    }
}
