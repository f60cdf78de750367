/*
 * Runs ActivarProScreen, ProManager and enviarReporteAWeb against a local ServidorLicencias that
 * refuses every request, and counts the requests it receives. Before each test the server starts
 * on a free port and its address is put in the padelscore.servidor system property; after each
 * test both are undone. Each check pairs a visible message or a return value with the request
 * count, so it shows which paths reach the network and which stop before it.
 */
package es.lorbezo.padelscorepro.pro

import ServidorLicencias
import android.content.ComponentName
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import es.lorbezo.padelscorepro.reporting.enviarReporteAWeb
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** J12: Pro against the licence server stand-in, which always refuses. */
@RunWith(AndroidJUnit4::class)
class ProServidorTest {
    private val context = ApplicationProvider.getApplicationContext<android.content.Context>()
    private val compose = createComposeRule()

    // Only the app's manifest is read, so the rule's ComponentActivity is made known first.
    @get:Rule val reglas: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() {
            shadowOf(context.packageManager).addActivityIfNotPresent(ComponentName(context, ComponentActivity::class.java))
        }
    }).around(compose)
    private lateinit var servidor: ServidorLicencias

    @Before fun arrancar() {
        // Port 0 lets the system choose a free port; url() then reports the port actually bound.
        servidor = ServidorLicencias.iniciar(0)
        System.setProperty("padelscore.servidor", servidor.url())
    }

    @After fun parar() {
        servidor.parar()
        // Clearing the property keeps this test's server address out of later tests.
        System.clearProperty("padelscore.servidor")
    }

    private fun pantalla(codigo: String, onActivado: () -> Unit = {}) {
        compose.setContent { ActivarProScreen(onActivado = onActivado, onVolver = {}) }
        // With an empty code nothing is typed, so the field stays blank for the empty-code case.
        if (codigo.isNotEmpty()) compose.onNode(hasSetTextAction()).performTextInput(codigo)
        compose.onNodeWithText("VINCULAR ESTE MÓVIL").performClick()
    }

    private fun esperarTexto(texto: String) {
        // The reply arrives asynchronously, so the test polls the semantics tree for up to 10 s.
        compose.waitUntil(10_000) { compose.onAllNodesWithText(texto).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test fun vincularMuestraElRechazoYNoActivaPro() {
        var activado = false
        pantalla("abc123") { activado = true }
        // The text shown is the server's detail field, shown after a mark.
        esperarTexto("❌ Código no válido (servidor de prueba: siempre rechaza).")
        assertFalse(activado)
        assertFalse(ProManager.isPro(context))
        // Exactly one request reached the server.
        assertEquals(1, servidor.peticiones())
    }

    @Test fun codigoVacioSeRechazaSinPeticion() {
        pantalla("")
        compose.onNodeWithText("El código no puede estar vacío.").assertExists()
        assertEquals(0, servidor.peticiones())
    }

    @Test fun sinServidorMuestraErrorDeRed() {
        // With the server stopped first, the request cannot connect.
        servidor.parar()
        pantalla("ABC123")
        esperarTexto("❌ Error de red. Revisa tu conexión a internet.")
        assertFalse(ProManager.isPro(context))
    }

    @Test fun desvincularSinCodigoNoLlamaYConCodigoDevuelveElRechazo() {
        // Without a code no request is made, and the result's first value is false.
        val sinCodigo = ProManager.desvincularEnServidor(context)
        assertFalse(sinCodigo.first)
        assertEquals(0, servidor.peticiones())
        val conCodigo = ProManager.desvincularEnServidor(context, "ABC123")
        // The server's refusal comes back as false together with its mensaje text.
        assertEquals(false to "No se pudo liberar la licencia (servidor de prueba).", conCodigo)
        assertEquals(1, servidor.peticiones())
    }

    @Test fun reporteWebSinLicenciaNoLlama() {
        // No Pro licence is stored, so the call returns before making any request.
        val (ok, mensaje) = enviarReporteAWeb(context, File("reporte.pdf"))
        assertFalse(ok)
        assertEquals("No hay una licencia PRO activa en este dispositivo.", mensaje)
        assertEquals(0, servidor.peticiones())
    }
}
