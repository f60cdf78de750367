package es.lorbezo.padelscorepro.data

import android.content.Context
import android.util.Log

/**
 * Gestor de persistencia del estado de un partido en curso.
 * 
 * Permite guardar, recuperar y borrar el estado completo de un partido mediante JSON.
 * 
 * Almacenamiento:
 * - Prefs: "PadelPrefs"
 * - Clave: "partido_en_curso_json"
 * - Formato: String JSON completo del estado (via estadoAJsonString)
 */
object PartidoEnCursoManager {

    /**
     * This uses the same prefs file as NombresManager, and only the key separates the two.
     */
    private const val PREFS_NAME = "PadelPrefs"
    private const val KEY_PARTIDO_EN_CURSO = "partido_en_curso_json"

    /**
     * Persiste el estado actual de un partido.
     * 
     * Convierte el estado a JSON y lo guarda en SharedPreferences.
     * 
     * @param context Contexto de la aplicación
     * @param estado Estado actual del partido a guardar
     * @see estadoAJsonString para detalles de conversión
     */
    fun guardar(context: Context, estado: EstadoPartido) {
        try {
            val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            // Serializing inside the try means a failure logs and leaves the previously saved
            // match unchanged.
            val jsonString = estadoAJsonString(estado)
            prefs.edit().putString(KEY_PARTIDO_EN_CURSO, jsonString).apply()
        } catch (e: Exception) {
            Log.e("PartidoEnCursoManager", "Error guardando partido en curso", e)
        }
    }

    /**
     * Carga el estado guardado de un partido si existe.
     * 
     * Flujo:
     * 1. Leer la clave KEY_PARTIDO_EN_CURSO
     * 2. Si existe, parsear el JSON y convertir a EstadoPartido
     * 3. Si no existe o hay error, devolver null
     * 
     * @param context Contexto de la aplicación
     * @return Estado recuperado o null si no existe o está corrupto
     */
    fun cargar(context: Context): EstadoPartido? {
        return try {
            val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            // A null default tells an absent match from a stored one, and the early return skips
            // parsing.
            val jsonString = prefs.getString(KEY_PARTIDO_EN_CURSO, null) ?: return null
            estadoDesdeJsonString(jsonString)
        } catch (e: Exception) {
            // The unreadable entry is not removed, so every later load fails and logs again until
            // borrar or guardar replaces it.
            Log.e("PartidoEnCursoManager", "Error cargando partido en curso", e)
            null
        }
    }

    /**
     * Elimina el estado del partido guardado.
     * 
     * @param context Contexto de la aplicación
     */
    fun borrar(context: Context) {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        prefs.edit().remove(KEY_PARTIDO_EN_CURSO).apply()
    }
}
