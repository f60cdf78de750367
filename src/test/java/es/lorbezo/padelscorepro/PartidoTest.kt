/*
 * Helpers save a match in progress, so MainActivity reopens straight into the scoreboard, and read
 * what text-to-speech said. The tests cover the new-match wizard through the draw and warm-up,
 * scoring with volume keys and buttons, undo, and resuming after a restart. A short custom match
 * is played to the summary, the history and a PDF, and the settings screen is used to end a match.
 */
package es.lorbezo.padelscorepro

import android.app.Application
import android.view.KeyEvent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import es.lorbezo.padelscorepro.data.EstadoPartido
import es.lorbezo.padelscorepro.data.HistorialManager
import es.lorbezo.padelscorepro.data.NombresManager
import es.lorbezo.padelscorepro.data.PartidoEnCursoManager
import es.lorbezo.padelscorepro.data.ordenDeSaque
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.ShadowToast

/**
 * A getter, so each use fetches the current application context.
 */
internal val contexto: Application get() = ApplicationProvider.getApplicationContext()

/** Guarda un partido en curso: la app lo recupera al arrancar, como tras cerrarla a medias. */
internal fun partidoEnCurso(e: EstadoPartido = EstadoPartido(usarCamara = false)) {
    // Fixed names and both flags off make the app open on the scoreboard. The match clock starts
    // now.
    val base = e.copy(
        mostrandoSplash = false, configurando = false,
        nombreEquipo1 = "ROJOS", nombreEquipo2 = "AZULES", p1 = "Ana", p2 = "Bea", p3 = "Carla", p4 = "Dani",
        tiempoInicioPartido = System.currentTimeMillis()
    )
    // Without ordenSaque, jugadorAlSaque would return an empty name. Team 1 serves first here.
    PartidoEnCursoManager.guardar(contexto, base.copy(ordenSaque = ordenDeSaque(base, 1)))
}

internal fun hablado(): List<String> = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).spokenTextList

@RunWith(AndroidJUnit4::class)
class PartidoTest {
    @get:Rule val regla = createEmptyComposeRule()
    private var app: ActivityScenario<MainActivity>? = null

    private fun abrir() { app = ActivityScenario.launch(MainActivity::class.java); regla.waitForIdle() }

    @After fun cerrar() { app?.close() }

    private fun tecla(codigo: Int) {
        // Sends only ACTION_DOWN, which is enough for the app to score.
        app!!.onActivity { it.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, codigo)) }
        regla.waitForIdle()
    }

    /**
     * When both scores are the same text, the second node is the rival's score.
     */
    private fun puntos(a: String, b: String) {
        regla.onAllNodesWithText(a)[0].assertExists()
        regla.onAllNodesWithText(b)[if (a == b) 1 else 0].assertExists()
    }

    @Test
    fun asistenteSorteoYCalentamientoLlevanAlMarcador() {
        abrir()
        // J1: el vídeo de entrada se salta al tocarlo
        regla.onNode(SemanticsMatcher("continuar") { it.config.getOrNull(SemanticsActions.OnClick)?.label == "Continuar" }).performClick()
        regla.onNodeWithText("NUEVO PARTIDO").performClick()
        // J2: nombres (se guardan y se ofrecen), tipo, sin cámara, sorteo automático
        val campos = regla.onAllNodes(hasSetTextAction())
        listOf("LEONES", "Ana", "Bea", "TIGRES", "Carla", "Dani").forEachIndexed { i, t -> campos[i].performTextReplacement(t) }
        regla.onNodeWithText("Siguiente").performClick()
        // The names are saved as soon as the wizard moves on.
        assertTrue(NombresManager.obtenerNombres(contexto).containsAll(listOf("Ana", "Bea", "Carla", "Dani")))
        regla.onNodeWithText("Atrás").performClick()
        // Back on the names page, "Carla" shows up in more than one node, both as a field and as a
        // suggested name.
        assertTrue(regla.onAllNodesWithText("Carla").fetchSemanticsNodes().size > 1)
        regla.onNodeWithText("Siguiente").performClick()
        regla.onNodeWithText("PUNTO DE ORO").performClick()
        regla.onNodeWithText("Siguiente").performClick()
        regla.onNodeWithText("CÁMARA CON GESTOS").performClick()
        regla.onNodeWithText("Siguiente").performClick()
        regla.onNodeWithText("Sorteo").performClick()
        regla.onNodeWithText("Calentamiento").performClick()
        // J3: a falta de 2:30 avisa por voz y al acabar empieza el partido
        regla.mainClock.advanceTimeBy(151_000)
        assertTrue(hablado().contains("Dos minutos y medio restantes."))
        regla.mainClock.advanceTimeBy(150_000)
        regla.onNodeWithText("PUNTO DE ORO").assertExists()
        regla.onNodeWithText("PUNTO LEONES").assertExists()
        val saca = regla.onNodeWithText("Saca:", substring = true).fetchSemanticsNode().config[SemanticsProperties.Text].first().text
        // Either team can win the draw, so the server is the first player of one team or the
        // other.
        assertTrue(saca, saca == "Saca: Ana" || saca == "Saca: Carla")
    }

    @Test
    fun volumenYMandoPuntuanHablanYDeshacenYElPartidoSobreviveAlReinicio() {
        partidoEnCurso()
        abrir()
        puntos("0", "0")
        // Volume up scores for ROJOS, and the score is spoken starting with "15 - 0".
        tecla(KeyEvent.KEYCODE_VOLUME_UP)
        puntos("15", "0")
        assertTrue(hablado().last(), hablado().last().startsWith("15 - 0"))
        // Volume down scores for AZULES, and the button adds one more, giving 15-30. Undo then
        // takes back only the last point.
        tecla(KeyEvent.KEYCODE_VOLUME_DOWN)
        regla.onNodeWithText("PUNTO AZULES").performClick()
        puntos("15", "30")
        regla.onNodeWithText("Deshacer").performClick()
        puntos("15", "15")
        // J5: al cerrar la app el partido se guarda y vuelve al abrirla
        app!!.close()
        abrir()
        puntos("15", "15")
        regla.onNodeWithText("PUNTO ROJOS").assertExists()
    }

    @Test
    fun unPartidoCortoAcabaEnElResumenYEnElHistorial() {
        // Three games for a set and one set for the match: twelve straight points are three love
        // games, 3-0, which ends it.
        partidoEnCurso(EstadoPartido(usarCamara = false, esPartidoPersonalizado = true, juegosParaSet = 3, setsParaGanar = 1))
        Robolectric.setupContentProvider(MediaStoreDePrueba::class.java, "media")
        abrir()
        repeat(12) { tecla(KeyEvent.KEYCODE_VOLUME_UP) }
        regla.onNodeWithText("Nuevo partido").assertExists()
        val guardado = HistorialManager.obtenerHistorial(contexto).single()
        assertEquals("3-0" to 1, guardado.resultado to guardado.setsE1)
        // Once the match is over, the saved match in progress is deleted.
        assertNull(PartidoEnCursoManager.cargar(contexto))
        assertTrue(hablado().last().contains("Gana ROJOS"))
        // PDF: llega a Descargas/PadelScore con al menos una página
        regla.onNodeWithText("PDF").performScrollTo().performClick()
        assertEquals("PDF guardado en Descargas/PadelScore", ShadowToast.getTextOfLatestToast())
        // ISO-8859-1 maps every byte to one character, so the binary PDF reads without decoding
        // errors.
        val pdf = MediaStoreDePrueba.salida.readText(Charsets.ISO_8859_1)
        // Checks the PDF header and at least one page object.
        assertTrue(pdf.startsWith("%PDF-") && Regex("/Type\\s*/Page\\b").containsMatchIn(pdf))
        // Cerrar el resumen empieza otro partido
        regla.onNodeWithText("Nuevo partido").performScrollTo().performClick()
        regla.onNodeWithText("MARCADOR DE PÁDEL").assertExists()
    }

    @Test
    fun ajustesMuestraLaLicenciaYTerminaElPartido() {
        partidoEnCurso()
        abrir()
        // Volume down gives AZULES the only point. Ending the match from settings saves it as 0-1
        // in total points.
        tecla(KeyEvent.KEYCODE_VOLUME_DOWN)
        regla.onNodeWithContentDescription("Ajustes").performClick()
        regla.onNodeWithText("Versión gratuita").assertExists()
        regla.onNodeWithText("Finalizar partido").performClick()
        regla.onNodeWithText("Nuevo partido").assertExists()
        assertEquals("0-1", HistorialManager.obtenerHistorial(contexto).single().let { "${it.ptsE1}-${it.ptsE2}" })
    }
}
