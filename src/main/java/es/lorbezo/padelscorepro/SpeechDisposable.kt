/*
 * Stops a speech session by setting the shared destruido flag, clearing all pending callbacks and
 * messages on the handler, then destroying the recognizer and ignoring any exception it throws.
 */
package es.lorbezo.padelscorepro

import android.os.Handler
import android.speech.SpeechRecognizer
import androidx.compose.runtime.DisposableEffectResult
import kotlin.jvm.internal.Ref

internal class SpeechDisposable(
    private val destruido: Ref.BooleanRef,
    private val handler: Handler,
    private val speechRecognizer: SpeechRecognizer,
) : DisposableEffectResult {
    override fun dispose() {
        destruido.element = true
        handler.removeCallbacksAndMessages(null)
        try { speechRecognizer.destroy() } catch (e: Exception) {}
    }
}
