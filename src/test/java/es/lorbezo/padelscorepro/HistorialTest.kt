/*
 * MediaStoreDePrueba stands in for the media provider, so exports write to a temp file the test
 * can read. The history test seeds two matches and one pozo, then works the history screen: newest
 * first, opening and closing a match, CSV export with quoting, deletion with confirmation, and a
 * pozo export that finds nothing after the pozo is deleted.
 */
package es.lorbezo.padelscorepro

import android.content.ContentProvider
import android.content.ContentValues
import android.net.Uri
import android.os.ParcelFileDescriptor
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import es.lorbezo.padelscorepro.data.EstadoPartido
import es.lorbezo.padelscorepro.data.HistorialManager
import es.lorbezo.padelscorepro.data.partidoGuardado
import es.lorbezo.padelscorepro.pozo.PozoEngine
import es.lorbezo.padelscorepro.pozo.PozoGuardado
import es.lorbezo.padelscorepro.pozo.PozoHistorialManager
import es.lorbezo.padelscorepro.pozo.EstadoPozo
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowToast

/** MediaStore del host: guarda en un fichero lo que la app escribe. */
class MediaStoreDePrueba : ContentProvider() {
    override fun onCreate() = true
    /**
     * Stores nothing. It only returns the URI with "1" appended, so the app can open it for
     * writing.
     */
    override fun insert(uri: Uri, values: ContentValues?): Uri = Uri.withAppendedPath(uri, "1")
    /**
     * Every open truncates the same file, so each export replaces the previous one.
     */
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(salida, ParcelFileDescriptor.MODE_WRITE_ONLY or ParcelFileDescriptor.MODE_CREATE or ParcelFileDescriptor.MODE_TRUNCATE)
    /**
     * Queries, deletes and updates do nothing. The app's writes go only through insert and
     * openFile.
     */
    override fun query(u: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) = null
    override fun getType(uri: Uri) = null
    override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
    override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
    /**
     * A single file for the whole test process. PartidoTest also reads it after a PDF export.
     */
    companion object { val salida: File = File.createTempFile("export", ".csv") }
}

@RunWith(AndroidJUnit4::class)
class HistorialTest {
    @get:Rule val regla = createEmptyComposeRule()

    @Test
    fun listaAbreBorraYExporta() {
        // One finished set, 6-4, gives the exported result "6-4".
        val base = EstadoPartido(p1 = "A", p2 = "B", p3 = "C", p4 = "D", historialSets = listOf("6-4"), sets1 = 1)
        // A team name with a comma and quotes exercises the CSV quoting. Times 1000 and 2000 make
        // this match the older one.
        HistorialManager.guardarPartido(contexto, partidoGuardado(base.copy(nombreEquipo1 = "ANTIGUOS", nombreEquipo2 = "Pérez, \"el zurdo\""), 1_000L))
        HistorialManager.guardarPartido(contexto, partidoGuardado(base.copy(nombreEquipo1 = "NUEVOS"), 2_000L))
        val pozo = EstadoPozo(nombres = listOf("Luis", "Marta", "Nico", "Olga"))
        // The ranking is calculated from the four names, so opening the pozo lists "Luis".
        PozoHistorialManager.guardarPozo(contexto, PozoGuardado(3L, "hoy", 4, 0, false, PozoEngine.calcularRanking(pozo)))
        // Registered under the "media" authority, so MediaStore writes reach this provider.
        Robolectric.setupContentProvider(MediaStoreDePrueba::class.java, "media")

        ActivityScenario.launch(MainActivity::class.java).use {
            // Skips the intro video by finding the node whose click action is labelled
            // "Continuar".
            regla.onNode(SemanticsMatcher("continuar") { it.config.getOrNull(SemanticsActions.OnClick)?.label == "Continuar" }).performClick()
            regla.onNodeWithText("HISTORIAL").performClick()
            // El más reciente, primero
            val arriba = { t: String -> regla.onNodeWithText(t).fetchSemanticsNode().boundsInRoot.top }
            assertTrue(arriba("NUEVOS") < arriba("ANTIGUOS"))
            // Abrir un partido muestra su resumen; cerrar vuelve a la lista
            regla.onNodeWithText("NUEVOS").performClick()
            regla.onNodeWithText("Volver").performScrollTo().performClick()
            // Exportar: una línea por partido, con comillas donde hace falta
            regla.onNodeWithText("Exportar partidos (CSV)").performScrollTo().performClick()
            assertEquals("CSV guardado en Descargas/PadelScore", ShadowToast.getTextOfLatestToast())
            val lineas = MediaStoreDePrueba.salida.readLines()
            // One header line plus one line per saved match.
            assertEquals(3, lineas.size)
            // The field is wrapped in quotes and its inner quotes are doubled.
            assertTrue(lineas[2], lineas[2].contains(",\"Pérez, \"\"el zurdo\"\"\",6-4,"))
            // Borrar pide confirmación
            regla.onAllNodesWithContentDescription("Eliminar")[0].performClick()
            regla.onNodeWithText("Eliminar").performClick()
            assertEquals(listOf("ANTIGUOS"), HistorialManager.obtenerHistorial(contexto).map { it.equipo1 })
            // El pozo: su clasificación; borrado, exportar avisa de que no hay nada
            regla.onNodeWithText("Luis").performScrollTo().performClick()
            regla.onNodeWithText("COMPARTIR").assertExists()
            regla.onAllNodesWithContentDescription("Volver")[0].performClick()
            // With one match left, the second delete icon is the pozo's.
            regla.onAllNodesWithContentDescription("Eliminar")[1].performScrollTo().performClick()
            regla.onNodeWithText("Eliminar").performClick()
            regla.onNodeWithText("Exportar pozos (CSV)").performScrollTo().performClick()
            assertEquals("No hay pozos que exportar", ShadowToast.getTextOfLatestToast())
        }
    }
}
