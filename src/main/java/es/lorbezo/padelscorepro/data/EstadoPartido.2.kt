package es.lorbezo.padelscorepro.data

import android.net.Uri

/**
 * Immutable snapshot of the whole match, from splash screen and setup wizard to scoreboard and
 * statistics. Being a data class, it is changed only through copy(), and two snapshots with the
 * same values compare equal. With the defaults, the app opens on the splash screen in setup mode
 * at wizard step 0 with every counter at zero. The rules default to six games per set and two sets
 * to win, so at most three sets are played.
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
