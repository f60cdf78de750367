/*
 * Turns speech-recognition callbacks into scoreboard actions and keeps the recognizer listening in
 * a loop. Most paths through onError and onResults end in programarEscucha with a delay; the
 * permission error and repeated permanent failures return without it, which stops the loop. The
 * shared refs carry state across sessions. reintentosSeguidos counts consecutive real failures for
 * the backoff. esEcoDeLaApp marks a session during which the app itself spoke, so that session's
 * result is discarded. Recognized text is matched against keywords and the team names in estado,
 * then sent to the injected gesture callbacks.
 */
package es.lorbezo.padelscorepro

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.speech.RecognitionListener
import android.speech.SpeechRecognizer
import android.util.Log
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import es.lorbezo.padelscorepro.data.EstadoPartido
import kotlin.jvm.internal.Ref

// Listener de SpeechRecognizer: todo lo que toca (reconocedor, Intent, refs, estados del partido y
// acciones de gestos/marcador) llega por constructor.
class ListenerReconocimientoVoz(
    private val reintentosSeguidos: Ref.IntRef,
    private val esEcoDeLaApp: Ref.BooleanRef,
    private val appHablando: () -> Boolean,
    private val avisoVoz: MutableState<String>,
    private val destruido: Ref.BooleanRef,
    private val handler: Handler,
    private val vozActivaRef: State<Boolean>,
    private val speechRecognizer: SpeechRecognizer,
    private val speechIntent: Intent,
    private val onGestureA: () -> Unit,
    private val onGestureB: () -> Unit,
    private val onGestureDeshacer: () -> Unit,
    private val onGesturePalm: () -> Unit,
    private val cantarMarcadorActual: () -> Unit,
    private val estado: MutableState<EstadoPartido>
) : RecognitionListener {
    override fun onReadyForSpeech(params: Bundle?) {
    reintentosSeguidos.element = 0  // si entra audio, el sistema está sano
    // Each session starts its echo flag afresh from whether the app is speaking right now; the
    // begin and end callbacks can only set it to true, never clear it.
    esEcoDeLaApp.element = appHablando()
}
override fun onBeginningOfSpeech() {
    if (appHablando()) esEcoDeLaApp.element = true
}
override fun onRmsChanged(rmsdB: Float) {}
override fun onBufferReceived(buffer: ByteArray?) {}
override fun onEndOfSpeech() {
    if (appHablando()) esEcoDeLaApp.element = true
}

override fun onError(error: Int) {
    // Errores que NO se arreglan reintentando (sin permiso, o el reconocedor que rechaza arrancar):
    // si pasan repetidamente, decirlo en pantalla y dejar de reintentar para no saturar el móvil.
    val esPermanente = error == SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS ||
            error == SpeechRecognizer.ERROR_CLIENT
    // nombre only feeds the debug log below.
    val nombre = when (error) {
        SpeechRecognizer.ERROR_AUDIO -> "audio"
        SpeechRecognizer.ERROR_CLIENT -> "cliente"
        SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS -> "sin permiso de micrófono"
        SpeechRecognizer.ERROR_NETWORK -> "red"
        SpeechRecognizer.ERROR_NETWORK_TIMEOUT -> "tiempo de red agotado"
        SpeechRecognizer.ERROR_NO_MATCH -> "sin coincidencia"
        SpeechRecognizer.ERROR_RECOGNIZER_BUSY -> "motor ocupado"
        SpeechRecognizer.ERROR_SERVER -> "servidor"
        SpeechRecognizer.ERROR_SPEECH_TIMEOUT -> "sin voz detectada"
        else -> "desconocido ($error)"
    }
    Log.d("PadelVoice", "Error de reconocimiento: $nombre")

    // A missing permission is shown on screen and listening is not rescheduled, so the loop stops
    // here.
    if (error == SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS) {
        avisoVoz.value = "🎤 Los comandos de voz necesitan permiso de micrófono. Actívalo en los ajustes del móvil."
        return
    }

    // Errores "normales": reiniciar para estar siempre a la espera
    val delayMs = when (error) {
        SpeechRecognizer.ERROR_SPEECH_TIMEOUT, SpeechRecognizer.ERROR_NO_MATCH -> {
            reintentosSeguidos.element = 0 // reinicio rápido, no cuenta como fallo
            300L
        }
        else -> {
            reintentosSeguidos.element += 1
            // Only ERROR_CLIENT can count as permanent at this point, since the permission case
            // already returned; its third consecutive failure shows the message and stops without
            // rescheduling.
            if (esPermanente && reintentosSeguidos.element >= 3) {
                avisoVoz.value = "🎤 Los comandos de voz no funcionan en este móvil. Puedes marcar los puntos tocando la pantalla."
                return
            }
            // Backoff exponencial: 0,5s, 1s, 2s, 4s... hasta 8s.
            (500L * (1 shl (reintentosSeguidos.element - 1).coerceAtMost(4))).coerceAtMost(8000L)
        }
    }
    programarEscucha(destruido, handler, vozActivaRef, speechRecognizer, speechIntent, delayMs)
}

override fun onResults(results: Bundle?) {
    reintentosSeguidos.element = 0  // ha reconocido: el sistema está sano
    val matches = results?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)

    // --- FILTRO DE ECO/AUTOESCUCHA ---
    // (1) la app habló durante esta escucha, o (2) está hablando ahora
    val eco = esEcoDeLaApp.element || appHablando()
    // Echo results still re-arm listening after 300 ms but trigger no action.
    if (eco) {
        Log.d("PadelVoice", "Ignorado (habla la app): ${matches?.firstOrNull()}")
        programarEscucha(destruido, handler, vozActivaRef, speechRecognizer, speechIntent, 300L)
        return
    }

    // Only the top-ranked hypothesis is used, lowercased so the keyword and team-name checks
    // ignore case.
    val txt = matches?.firstOrNull()?.lowercase()
    if (txt != null) {
        Log.d("PadelVoice", "Comando detectado: $txt")

                        // The chain stops at the first match, so its order sets priority: a phrase
                        // containing both "local" and "deshacer" scores for team A instead of
                        // undoing. Team names are lowercased to match txt. Substring matching
                        // means a keyword inside a longer word also counts.
                        if (txt.contains("local") || txt.contains("equipo a") || txt.contains("punto uno") || txt.contains("punto para ${estado.value.nombreEquipo1.lowercase()}")) onGestureA()
                        else if (txt.contains("visitante") || txt.contains("equipo b") || txt.contains("punto dos") || txt.contains("punto para ${estado.value.nombreEquipo2.lowercase()}")) onGestureB()
                        else if (txt.contains("rectificar") || txt.contains("deshacer") || txt.contains("atrás") || txt.contains("me he equivocado")) onGestureDeshacer()
                        else if (txt.contains("grabar") || txt.contains("guardar") || txt.contains("puntazo") || txt.contains("clip")) onGesturePalm()
                        else if (txt.contains("marcador") || txt.contains("resultado") || txt.contains("cómo vamos") || txt.contains("tanteo") || txt.contains("repetir")) cantarMarcadorActual()
    }

    // Reached for null and unmatched results too, so listening continues after every non-echo
    // result.
    programarEscucha(destruido, handler, vozActivaRef, speechRecognizer, speechIntent, 300L)
}

override fun onPartialResults(partialResults: Bundle?) {}
override fun onEvent(eventType: Int, params: Bundle?) {}
}
