package es.lorbezo.padelscorepro.live

import android.util.Log

/**
 * Transmisión en directo del marcador. La app solo la detiene (al salir del pozo y al cerrar la
 * actividad); nada la arranca todavía, así que detenerla no tiene nada que cerrar.
 */
object LiveManager {
    fun detenerTransmision() {
        Log.d("LiveManager", "Transmisión detenida")
    }
}
