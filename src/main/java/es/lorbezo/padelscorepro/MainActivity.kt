/*
 * Runs the padel scoreboard screen and turns every kind of input into score events. Volume keys,
 * media buttons from a remote and on-screen buttons each increment a Compose state counter that is
 * passed to MarcadorPadelApp. To keep media buttons arriving, it keeps a silent audio stream
 * playing, holds audio focus and keeps an active MediaSession that reports it is playing. Speech
 * is tracked through one deadline: onSpeak opens it, the TTS callbacks close it, and isSpeaking
 * compares it with elapsedRealtime. onDestroy stops the silence loop, releases the audio and
 * session objects, and stops the live transmission.
 */
package es.lorbezo.padelscorepro

import android.content.Intent
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioTrack
import android.media.session.MediaSession
import android.media.session.PlaybackState
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.os.VibrationEffect
import android.os.Vibrator
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import android.util.Log
import android.view.KeyEvent
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.toArgb
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import es.lorbezo.padelscorepro.live.LiveManager
import es.lorbezo.padelscorepro.ui.theme.PadelScoreTheme
import es.lorbezo.padelscorepro.ui.theme.SportyColors
import java.util.Locale
import kotlin.concurrent.thread

class MainActivity : ComponentActivity(), TextToSpeech.OnInitListener {

    private var tts: TextToSpeech? = null

    private var mediaSession: MediaSession? = null
    private var audioManager: AudioManager? = null
    private var silenceTrack: AudioTrack? = null
    /**
     * Volatile because the background writer thread reads it in its loop, while onDestroy clears
     * it on the main thread.
     */
    @Volatile private var isPlayingSilence = false

    // Instante (elapsedRealtime) hasta el que se considera que la voz sigue hablando
    @Volatile private var hablandoHasta = 0L

    /**
     * These counters are bumped once per input. Because they are Compose state, each increment is
     * passed as a new value into MarcadorPadelApp.
     */
    private var triggerPuntoA by mutableStateOf(0)
    private var triggerPuntoB by mutableStateOf(0)
    private var triggerDeshacer by mutableStateOf(0)
    private var triggerHighlight by mutableStateOf(0)

    // TECLAS DE VOLUMEN: SUBIR = PUNTO A, BAJAR = PUNTO B
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // Only key-down is handled, so one press counts once. Returning true consumes the volume
        // keys, so the system volume does not change.
        if (event.action == KeyEvent.ACTION_DOWN) {
            when (event.keyCode) {
                KeyEvent.KEYCODE_VOLUME_UP -> { triggerPuntoA++; return true }
                KeyEvent.KEYCODE_VOLUME_DOWN -> { triggerPuntoB++; return true }
            }
        }
        // Other keys, and every key-up event, get the default handling.
        return super.dispatchKeyEvent(event)
    }

    // MOTOR DE VIBRACIÓN
    fun vibrarTelefono() {
        try {
            val vibrator = getSystemService(VIBRATOR_SERVICE) as? Vibrator
            if (vibrator != null && vibrator.hasVibrator()) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // Vibrates once for 100 ms at default amplitude on API 26 and above. Older
                    // devices use the legacy call with the same duration.
                    vibrator.vibrate(VibrationEffect.createOneShot(100, VibrationEffect.DEFAULT_AMPLITUDE))
                } else {
                    @Suppress("DEPRECATION")
                    vibrator.vibrate(100)
                }
            }
        } catch (e: Exception) {
            // Failures are logged and swallowed, so a vibration error never breaks the caller's
            // scoring flow.
            Log.e("PadelScore", "Error de vibración", e)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Keeps the display awake for the whole match.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        window.statusBarColor = SportyColors.Night.toArgb()
        window.navigationBarColor = SportyColors.Night.toArgb()

        // onInit arrives asynchronously. Until then the language and the progress listener are not
        // set, and speak can fail, which onSpeak treats as not speaking.
        tts = TextToSpeech(this, this)
        iniciarReproductorFantasmaYReloj()

        setContent {
            PadelScoreTheme {
                Surface(modifier = Modifier.fillMaxSize(), color = SportyColors.BackgroundConfig) {
                    // QUEUE_FLUSH cuts off any phrase already playing. After onDone at
                    // elapsedRealtime 10000, the deadline becomes 10700, so isSpeaking stays true
                    // until 10700. The on-screen buttons bump the same counters as the hardware
                    // keys.
                    MarcadorPadelApp(
                        onSpeak = { texto ->
                            hablandoHasta = Long.MAX_VALUE
                            // With no engine ready no end callback arrives, so this does not count as speaking
                            if (tts?.speak(texto, TextToSpeech.QUEUE_FLUSH, null, "padel") != TextToSpeech.SUCCESS) hablandoHasta = 0L
                        },
                        isSpeaking = { SystemClock.elapsedRealtime() < hablandoHasta },
                        triggerPuntoA = triggerPuntoA,
                        triggerPuntoB = triggerPuntoB,
                        triggerDeshacer = triggerDeshacer,
                        triggerHighlight = triggerHighlight,

                        // ENLACE GLOBAL AL VIBRADOR
                        vibrarFeedback = { vibrarTelefono() },

                        botonPuntoA = { triggerPuntoA++ },
                        botonPuntoB = { triggerPuntoB++ },
                        botonDeshacer = { triggerDeshacer++ },
                        botonHighlight = { triggerHighlight++ }
                    )
                }
            }
        }
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) {
            // Draws edge to edge and hides the system bars; a swipe shows them only briefly. This
            // is re-applied each time focus returns, because the bars can come back after focus is
            // lost.
            WindowCompat.setDecorFitsSystemWindows(window, false)
            val windowInsetsController = WindowInsetsControllerCompat(window, window.decorView)
            windowInsetsController.hide(WindowInsetsCompat.Type.systemBars())
            windowInsetsController.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        }
    }

    private fun iniciarReproductorFantasmaYReloj() {
        audioManager = getSystemService(AUDIO_SERVICE) as AudioManager

        // Requests permanent focus on the music stream without a focus-change listener.
        audioManager?.requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN)

        val sampleRate = 44100
        // This is the minimum buffer for 44.1 kHz mono 16-bit. A non-positive result means the
        // query failed: then no track or thread is created, but the media session below is still
        // set up.
        val bufferSize = AudioTrack.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT)

        if (bufferSize > 0) {
            silenceTrack = AudioTrack(
                AudioManager.STREAM_MUSIC, sampleRate, AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT, bufferSize, AudioTrack.MODE_STREAM
            )
            silenceTrack?.play()
            isPlayingSilence = true
            // Escribe silencio en bucle mientras la actividad siga viva
            thread {
                // The array is zero-filled, so it plays silence. In stream mode, write blocks
                // until buffer space frees up, which paces the loop.
                val silenceData = ShortArray(bufferSize)
                // The loop ends only after onDestroy sets the flag to false.
                while (isPlayingSilence) {
                    silenceTrack?.write(silenceData, 0, silenceData.size)
                }
            }
        }

        // ---> SESIÓN MULTIMEDIA PARA LOS BOTONES DEL MANDO <---
        mediaSession = MediaSession(this, "PadelSession").apply {
            @Suppress("DEPRECATION")
            setFlags(MediaSession.FLAG_HANDLES_MEDIA_BUTTONS or MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS)

            // Declaring these transport actions together with STATE_PLAYING lets the session be
            // picked as the target for media button events.
            val stateBuilder = PlaybackState.Builder()
                .setActions(
                    PlaybackState.ACTION_PLAY_PAUSE or PlaybackState.ACTION_SKIP_TO_NEXT or
                            PlaybackState.ACTION_SKIP_TO_PREVIOUS or PlaybackState.ACTION_PLAY or
                            PlaybackState.ACTION_PAUSE
                )
                .setState(PlaybackState.STATE_PLAYING, PlaybackState.PLAYBACK_POSITION_UNKNOWN, 1.0f)
            setPlaybackState(stateBuilder.build())

            val mediaCallback = object : MediaSession.Callback() {
                override fun onMediaButtonEvent(mediaButtonIntent: Intent): Boolean {
                    // On key-down, next scores for A, previous scores for B, and any play or pause
                    // key undoes.
                    val event = mediaButtonIntent.getParcelableExtra<KeyEvent>(Intent.EXTRA_KEY_EVENT)
                    if (event != null && event.action == KeyEvent.ACTION_DOWN) {
                        when (event.keyCode) {
                            KeyEvent.KEYCODE_MEDIA_NEXT -> {
                                triggerPuntoA++
                                return true
                            }
                            KeyEvent.KEYCODE_MEDIA_PREVIOUS -> {
                                triggerPuntoB++
                                return true
                            }
                            KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, KeyEvent.KEYCODE_MEDIA_PLAY, KeyEvent.KEYCODE_MEDIA_PAUSE -> {
                                triggerDeshacer++
                                return true
                            }
                        }
                    }
                    // Unmatched keys and key-up events go to the default handling.
                    return super.onMediaButtonEvent(mediaButtonIntent)
                }
            }

            setCallback(mediaCallback)
            // The session receives button events only while it is active.
            isActive = true
        }
    }

    override fun onInit(status: Int) {
        // Spanish (Spain) is set only when init succeeds. The progress listener is attached either
        // way.
        if (status == TextToSpeech.SUCCESS) tts?.setLanguage(Locale("es", "ES"))
        tts?.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
            // A started utterance keeps isSpeaking true with no deadline.
            override fun onStart(utteranceId: String?) { hablandoHasta = Long.MAX_VALUE }
            override fun onDone(utteranceId: String?) { finLocucion() }
            override fun onStop(utteranceId: String?, interrupted: Boolean) { finLocucion() }
            @Deprecated("Deprecated in Java") override fun onError(utteranceId: String?) { finLocucion() }
        })
    }

    /**
     * Keeps reporting speech for 700 ms after it ends, whether it finished, was stopped or failed.
     */
    private fun finLocucion() { hablandoHasta = SystemClock.elapsedRealtime() + 700L }

    override fun onDestroy() {
        // Shuts down speech, stops the silence loop, releases the track and session, returns audio
        // focus and stops the live transmission before the activity is destroyed.
        tts?.shutdown()
        isPlayingSilence = false
        silenceTrack?.release()
        mediaSession?.release()
        audioManager?.abandonAudioFocus(null)
        LiveManager.detenerTransmision()
        super.onDestroy()
    }
}
