package es.lorbezo.padelscorepro.data

/**
 * Entidad que representa un partido guardado en el historial de la aplicación.
 * 
 * Contiene:
 * - Metadatos del partido (equipos, fecha, tipo, duración)
 * - Resultado final y estadísticas por equipo (puntos, juegos, breaks, oro, sets)
 * - Estadísticas de saque
 * - Historial de puntos en JSON
 * - Duraciones por set y por juego en JSON
 */
data class PartidoGuardado(
    /** Identificador del partido */
    val id: Long,
    
    /** Fecha del partido */
    val fecha: String,
    
    /** Nombre del equipo 1 */
    val equipo1: String,
    
    /** Nombre del equipo 2 */
    val equipo2: String,
    
    /** Resultado del partido */
    val resultado: String,
    
    /** Duración total del partido */
    val duracion: String,
    
    // Puntos de cada equipo
    val ptsE1: Int,
    val ptsE2: Int,
    
    // Juegos de cada equipo
    val juegosE1: Int,
    val juegosE2: Int,
    
    // Breaks (quiebres de servicio) de cada equipo
    val breaksE1: Int,
    val breaksE2: Int,
    
    // Puntos de oro de cada equipo
    val oroE1: Int,
    val oroE2: Int,
    
    // Sets ganados por cada equipo
    val setsE1: Int,
    val setsE2: Int,
    
    // Tipo de partido
    val tipoPartido: String,
    
    /**
     * Estadísticas de Saque (Total Agregado):
     * saques ganados y perdidos por cada equipo.
     */
    val saquesGanadosE1: Int,
    val saquesPerdidosE1: Int,
    val saquesGanadosE2: Int,
    val saquesPerdidosE2: Int,
    
    /** Historial de puntos guardado como JSON */
    val historialPuntosJson: String,
    
    /** Duración de cada set guardada como JSON */
    val duracionSetsJson: String = "[]",
    
    /** Duración de cada juego guardada como JSON */
    val duracionesJuegosJson: String = "[]"
)
