package es.lorbezo.padelscorepro

import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.speech.SpeechRecognizer
import android.speech.tts.TextToSpeech
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import es.lorbezo.padelscorepro.data.EstadoPartido
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSpeechRecognizer
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.util.ReflectionHelpers

/** Guarda un partido en curso ROJOS-AZULES con esas opciones y arranca la app, que lo recupera en el marcador. */
internal fun abrirMarcador(voz: Boolean, camara: Boolean): ActivityScenario<MainActivity> {
    partidoEnCurso(EstadoPartido(usarVoz = voz, usarCamara = camara))
    return ActivityScenario.launch(MainActivity::class.java)
}

/** J9: comandos de voz en el marcador, con el reconocedor de Robolectric. */
@RunWith(AndroidJUnit4::class)
class VozTest {
    @get:Rule val regla = createEmptyComposeRule()
    private lateinit var app: ActivityScenario<MainActivity>
    @Before fun abrir() { app = abrirMarcador(voz = true, camara = false); regla.waitForIdle() }
    @After fun cerrar() = app.close()

    private val reconocedor get() = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer())
    private fun pasa(ms: Long) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); regla.waitForIdle() }
    private fun oye(frase: String) {
        reconocedor.triggerOnResults(Bundle().apply { putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(frase)) })
        pasa(0)
    }
    private fun quinces() = regla.onAllNodesWithText("15").fetchSemanticsNodes().size

    /** ¿Se abrió el micrófono desde la última consulta? (el shadow guarda el Intent de cada startListening) */
    private fun abrioMicro(): Boolean {
        val s = ReflectionHelpers.callInstanceMethod<Any>(reconocedor, "getState")
        return (ReflectionHelpers.getField<Intent?>(s, "recognizerIntent") != null).also { ReflectionHelpers.setField(s, "recognizerIntent", null) }
    }

    @Test fun puntoYDeshacerPorVozSinHacerCasoASuPropiaVoz() {
        assertTrue(abrioMicro())
        // El motor de voz avisa de cada frase (onStart/onDone) una vez iniciado, como en el móvil.
        val tts = ShadowTextToSpeech.getLastTextToSpeechInstance()
        shadowOf(tts).onInitListener.onInit(TextToSpeech.SUCCESS)
        oye("Punto para ROJOS")
        assertEquals(1, quinces())
        assertTrue(shadowOf(tts).spokenTextList.isNotEmpty())
        // La app acaba de cantar el tanteo (cuenta como hablando 700 ms más): lo que se oye es su eco.
        oye("punto para azules")
        assertEquals(1, quinces())
        pasa(800)
        assertTrue("tras cada resultado se vuelve a escuchar", abrioMicro())
        oye("punto para azules")
        assertEquals(2, quinces())
        pasa(800)
        oye("deshacer")
        assertEquals(1, quinces())
    }

    @Test fun sinPermisoOFallosDelClienteDejaDeEscucharYAvisa() {
        abrioMicro()
        reconocedor.triggerOnError(SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS)
        pasa(10_000)
        regla.onNodeWithText("Los comandos de voz necesitan permiso de micrófono", substring = true).assertExists()
        assertFalse(abrioMicro())
        // Fallos del cliente: se reintenta a los 0,5 s, luego a 1 s, y al tercero se deja.
        reconocedor.triggerOnError(SpeechRecognizer.ERROR_CLIENT)
        pasa(500)
        assertTrue(abrioMicro())
        reconocedor.triggerOnError(SpeechRecognizer.ERROR_CLIENT)
        pasa(600)
        assertFalse(abrioMicro())
        pasa(500)
        assertTrue(abrioMicro())
        reconocedor.triggerOnError(SpeechRecognizer.ERROR_CLIENT)
        pasa(10_000)
        regla.onNodeWithText("Los comandos de voz no funcionan en este móvil", substring = true).assertExists()
        assertFalse(abrioMicro())
    }
}
