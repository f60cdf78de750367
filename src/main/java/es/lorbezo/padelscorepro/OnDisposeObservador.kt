/*
 * Compose dispose handler that removes the given observer from the owner's lifecycle, so it no
 * longer receives events once the effect is disposed.
 */
package es.lorbezo.padelscorepro

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class OnDisposeObservador(
    private val lifecycleOwnerApp: LifecycleOwner,
    private val observer: LifecycleEventObserver
) : DisposableEffectResult {
    override fun dispose() {
        lifecycleOwnerApp.lifecycle.removeObserver(observer)
    }
}
