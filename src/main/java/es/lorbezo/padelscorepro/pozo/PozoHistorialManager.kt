/*
 * Keeps finished pozos and their rankings as one JSON array string under a single
 * SharedPreferences key, and every call reads, changes and rewrites the whole array. guardarPozo
 * appends, so stored order runs oldest first, and obtenerHistorialPozos reverses it so callers get
 * the newest first. eliminarPozo rebuilds the array without the entries that match an id. Each
 * method catches every exception and only logs it: a failure while building the new text writes
 * nothing, and a failed read returns an empty list.
 */
package es.lorbezo.padelscorepro.pozo

import android.content.Context
import android.util.Log
import org.json.JSONArray
import org.json.JSONObject

/**
 * Historial de pozos terminados con sus clasificaciones.
 * Se guarda en SharedPreferences como un array JSON.
 */
object PozoHistorialManager {
    /**
     * PozoManager uses the same file name, so the two objects are kept apart only by their keys.
     */
    private const val PREFS_NAME = "PadelPrefs"
    private const val KEY_HISTORIAL_POZOS = "historial_pozos"

    fun guardarPozo(context: Context, pozo: PozoGuardado) {
        try {
            val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            // When the key is absent it reads as an empty array, so the first save starts a new
            // list.
            val json = prefs.getString(KEY_HISTORIAL_POZOS, "[]")
            // Stored text that is not a JSON array throws here and goes to the catch, so the new
            // pozo is dropped and the old text stays as it is.
            val array = JSONArray(json)
            
            // Rows are kept in list order. jugadorIdx is not saved; on reading it is rebuilt from the
            // row's position.
            val rankingArray = JSONArray()
            pozo.ranking.forEach { fila ->
                rankingArray.put(JSONObject().apply {
                    put("nombre", fila.nombre)
                    put("jugados", fila.jugados)
                    put("ganados", fila.ganados)
                    put("puntosRanking", fila.puntosRanking)
                    put("puntosFavor", fila.puntosFavor)
                    put("puntosContra", fila.puntosContra)
                })
            }

            val obj = JSONObject().apply {
                // eliminarPozo matches on this id, and nothing here checks that it is unique, so a
                // repeated id stores two entries.
                put("id", pozo.id)
                put("fecha", pozo.fecha)
                put("numJugadores", pozo.numJugadores)
                put("partidosJugados", pozo.partidosJugados)
                put("aTiempo", pozo.aTiempo)
                put("ranking", rankingArray)
            }

            // Appending keeps the stored order oldest first, and readers reverse it.
            array.put(obj)
            // The whole array is written back as one string, so each save costs more as the
            // history grows.
            prefs.edit().putString(KEY_HISTORIAL_POZOS, array.toString()).apply()
        } catch (e: Exception) {
            Log.e("PozoHistorialManager", "Error guardando pozo en historial", e)
        }
    }

    fun obtenerHistorialPozos(context: Context): List<PozoGuardado> {
        return try {
            val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            val json = prefs.getString(KEY_HISTORIAL_POZOS, "[]")
            // If this parse fails, or any element below is not an object, the catch returns an
            // empty list for the entire history, not just for the bad entry.
            val array = JSONArray(json)
            val lista = mutableListOf<PozoGuardado>()

            for (i in 0 until array.length()) {
                val obj = array.getJSONObject(i)
                // A pozo saved without a ranking reads back with no rows.
                val rankingArray = obj.optJSONArray("ranking") ?: JSONArray()
                val ranking = mutableListOf<PozoRankingFila>()
                
                // El índice de cada fila es su posición en el array guardado
                for (j in 0 until rankingArray.length()) {
                    // A missing name falls back to the 1-based position, so the row at j = 2 reads
                    // as "Jugador 3"; missing counters read as 0.
                    val fObj = rankingArray.getJSONObject(j)
                    ranking.add(
                        PozoRankingFila(
                            jugadorIdx = j,
                            nombre = fObj.optString("nombre", "Jugador ${j + 1}"),
                            jugados = fObj.optInt("jugados", 0),
                            ganados = fObj.optInt("ganados", 0),
                            puntosRanking = fObj.optInt("puntosRanking", 0),
                            puntosFavor = fObj.optInt("puntosFavor", 0),
                            puntosContra = fObj.optInt("puntosContra", 0)
                        )
                    )
                }

                // When their keys are absent, numJugadores falls back to the number of rows read
                // and aTiempo falls back to true.
                lista.add(
                    PozoGuardado(
                        id = obj.optLong("id", 0L),
                        fecha = obj.optString("fecha", ""),
                        numJugadores = obj.optInt("numJugadores", ranking.size),
                        partidosJugados = obj.optInt("partidosJugados", 0),
                        aTiempo = obj.optBoolean("aTiempo", true),
                        ranking = ranking
                    )
                )
            }
            // Reversed so the pozo saved most recently comes first.
            lista.reversed()
        } catch (e: Exception) {
            Log.e("PozoHistorialManager", "Error leyendo historial de pozos", e)
            emptyList()
        }
    }

    fun eliminarPozo(context: Context, id: Long) {
        try {
            val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            val json = prefs.getString(KEY_HISTORIAL_POZOS, "[]")
            val array = JSONArray(json)
            val nuevoArray = JSONArray()

            for (i in 0 until array.length()) {
                val obj = array.getJSONObject(i)
                // Every entry whose id matches is dropped, duplicates included; an entry with no
                // id reads as 0 and is dropped when id is 0.
                if (obj.optLong("id", 0L) != id) {
                    nuevoArray.put(obj)
                }
            }

            // The array is written back even when nothing matched, which rewrites the same
            // entries.
            prefs.edit().putString(KEY_HISTORIAL_POZOS, nuevoArray.toString()).apply()
        } catch (e: Exception) {
            Log.e("PozoHistorialManager", "Error eliminando pozo", e)
        }
    }
}
