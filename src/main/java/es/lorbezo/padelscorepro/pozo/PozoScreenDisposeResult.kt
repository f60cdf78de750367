package es.lorbezo.padelscorepro.pozo

import androidx.compose.runtime.DisposableEffectResult
import es.lorbezo.padelscorepro.live.LiveManager

/** Al salir de la pantalla del pozo se detiene la transmisión en directo */
class PozoScreenDisposeResult : DisposableEffectResult {
    /**
     * Runs when the screen leaves composition, so the live stream stops along with it.
     */
    override fun dispose() {
        LiveManager.detenerTransmision()
    }
}
