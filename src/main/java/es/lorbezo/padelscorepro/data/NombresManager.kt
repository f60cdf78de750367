package es.lorbezo.padelscorepro.data

import android.content.Context
import android.util.Log
import org.json.JSONArray

/**
 * Gestor de persistencia de nombres de jugadores con almacenamiento usando JSON.
 * 
 * Responsabilidades:
 * - Guardar y recuperar la lista de nombres más recientes
 * - Mantener máximo 16 nombres guardados
 * - Filtrar nombres por defecto ("Jugador 1", etc.)
 * - Ordenar nombres de más reciente a más antiguo
 * 
 * Almacenamiento:
 * - Prefs: "PadelPrefs"
 * - Clave: "nombres_jugadores_guardados"
 * - Formato: JSON Array de strings
 * 
 * Nótese:
 * - Los nombres por defecto no se guardan
 * - Los nombres duplicados se reemplazan por el más reciente
 */
object NombresManager {

    /**
     * Shared with PartidoEnCursoManager, so keys in this file must stay distinct.
     */
    private const val PREFS_NAME = "PadelPrefs"
    private const val KEY_NOMBRES = "nombres_jugadores_guardados"
    private const val MAX_NOMBRES_GUARDADOS = 16
    
    // Nombres por defecto que NO deben guardarse
    private val NOMBRES_POR_DEFECTO = setOf("Jugador 1", "Jugador 2", "Jugador 3", "Jugador 4")

    /**
     * Obtiene la lista de nombres guardados.
     * 
     * Lee el JSON almacenado en SharedPreferences.
     * Si los datos están corrompidos, devuelve una lista vacía.
     * 
     * @param context Contexto de la aplicación
     * @return Lista de nombres guardados en orden reciente → antiguo
     */
    fun obtenerNombres(context: Context): List<String> {
        return try {
            val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            // A missing key falls back to an empty JSON array, so first use yields an empty list
            // rather than an error.
            val jsonString = prefs.getString(KEY_NOMBRES, "[]")
            val jsonArray = JSONArray(jsonString)
            
            val lista = mutableListOf<String>()
            for (i in 0 until jsonArray.length()) {
                lista.add(jsonArray.getString(i))
            }
            lista
        } catch (e: Exception) {
            emptyList()
        }
    }

    /**
     * Guarda un nuevo nombre en la lista de nombres recientes.
     * 
     * Flujo:
     * 1. Validar que el nombre no esté vacío
     * 2. Filtrar nombres por defecto ("Jugador X")
     * 3. Leer la lista actual de SharedPreferences
     * 4. Remover duplicados existentes
     * 5. Añadir el nombre al inicio (más reciente primero)
     * 6. Mantener solo los últimos N nombres
     * 7. Guardar el JSON actualizado
     * 
     * @param context Contexto de la aplicación
     * @param nombre Nombre completo a guardar
     */
    fun guardarNombre(context: Context, nombre: String) {
        val nombreLimpio = nombre.trim()
        // Trimming happens before the check, so " Jugador 1 " is skipped too, but the default-name
        // match is case-sensitive.
        if (nombreLimpio.isEmpty() || nombreLimpio in NOMBRES_POR_DEFECTO) return

        try {
            val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            // Removal below ignores case, so saving "ana" after "Ana" leaves one entry with the
            // new spelling at the front. With 16 stored names plus a new one, take() drops the
            // oldest.
            val listaActual = obtenerNombres(context).toMutableList()

            // Remover si ya existe (para moverlo al principio)
            listaActual.removeAll { it.equals(nombreLimpio, ignoreCase = true) }
            
            // Añadir al inicio (más reciente primero)
            listaActual.add(0, nombreLimpio)

            // Mantener solo los últimos MAX_NOMBRES_GUARDADOS
            val listaRecortada = listaActual.take(MAX_NOMBRES_GUARDADOS)

            // Guardar el JSON actualizado
            prefs.edit().putString(KEY_NOMBRES, JSONArray(listaRecortada).toString()).apply()
        } catch (e: Exception) {
            Log.e("NombresManager", "Error guardando nombre", e)
        }
    }

    /**
     * Guarda varios nombres a la vez.
     * 
     * @param context Contexto de la aplicación
     * @param nombres Lista de nombres a guardar
     */
    fun guardarNombres(context: Context, nombres: List<String>) {
        // Names are saved in order and each is moved to the front, so ["A", "B"] ends up as B, A,
        // then the older names.
        nombres.forEach { guardarNombre(context, it) }
    }

    /**
     * Borra un nombre concreto de la lista persistida.
     * 
     * @param context Contexto de la aplicación
     * @param nombre Nombre a eliminar (no case-sensitive)
     */
    fun eliminarNombre(context: Context, nombre: String) {
        try {
            val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            // The name is compared as given, without trimming.
            val listaActual = obtenerNombres(context).filter {
                !it.equals(nombre, ignoreCase = true)
            }
            
            prefs.edit().putString(KEY_NOMBRES, JSONArray(listaActual).toString()).apply()
        } catch (e: Exception) {
            Log.e("NombresManager", "Error eliminando nombre", e)
        }
    }
}
