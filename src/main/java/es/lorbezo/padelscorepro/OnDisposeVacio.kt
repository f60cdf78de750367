/*
 * Compose dispose handler that does nothing, for effects with no cleanup.
 */
package es.lorbezo.padelscorepro

import androidx.compose.runtime.DisposableEffectResult

class OnDisposeVacio : DisposableEffectResult {
    override fun dispose() {}
}
