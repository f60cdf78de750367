package es.lorbezo.padelscorepro

import android.content.Intent
import android.os.Handler
import android.speech.SpeechRecognizer
import android.util.Log
import androidx.compose.runtime.State
import kotlin.jvm.internal.Ref

/**
 * Vuelve a abrir el micrófono tras delayMs, solo si la pantalla sigue viva y la voz sigue activa.
 */
fun programarEscucha(
    destruido: Ref.BooleanRef,
    handler: Handler,
    vozActivaRef: State<Boolean>,
    speechRecognizer: SpeechRecognizer,
    speechIntent: Intent,
    delayMs: Long
) {
    handler.postDelayed({
        if (!destruido.element && vozActivaRef.value) {
            try { speechRecognizer.startListening(speechIntent) }
            catch (e: Exception) { Log.e("PadelVoice", "No se pudo iniciar la escucha", e) }
        }
    }, delayMs)
}
