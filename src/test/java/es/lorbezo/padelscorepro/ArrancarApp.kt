/*
 * Robolectric smoke test that boots MainActivity on a 411x891 dp screen with native graphics, so
 * the window can really be drawn into a bitmap. It registers the test camera, advances the main
 * looper, ends the intro video by hand, then writes a PNG and prints every text in the semantics
 * tree. The only assertion is that the start screen's "NUEVO PARTIDO" appears.
 */
package es.lorbezo.padelscorepro

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.VideoView
import androidx.core.view.children
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import java.time.Duration
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** Arranque (J1): abre MainActivity, deja pasar unos segundos, guarda target/pantalla.png e imprime los textos. */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class ArrancarApp {
    /**
     * The rule launches MainActivity itself, before the test body runs.
     */
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()

    @Test fun arrancaYMuestraLaPantalla() {
        // Registers the test front camera and H.264 encoder on the running activity.
        camaraFrontalDePrueba(compose.activity)
        // Ten steps of 100 ms advance one second of main-looper time.
        repeat(10) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)) }
        // El host no reproduce vídeo: el de entrada se da por terminado, como en el móvil al segundo.
        fun videos(v: View): List<VideoView> = if (v is VideoView) listOf(v) else (v as? ViewGroup)?.children?.flatMap { videos(it) }?.toList().orEmpty()
        // Recursive search of the view tree. single() fails the test unless there is exactly one
        // VideoView.
        val intro = videos(compose.activity.window.decorView).single()
        // Calls the completion listener the shadow stored, on the UI thread, just as a finished
        // video would.
        compose.runOnUiThread { shadowOf(intro).onCompletionListener.onCompletion(null) }
        // Another two seconds of looper time for the screen after the video.
        repeat(20) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)) }
        compose.waitForIdle()

        val vista = compose.activity.window.decorView
        // Sized to the decor view's laid-out size. Drawing produces pixels only because of the
        // NATIVE graphics mode.
        val imagen = Bitmap.createBitmap(vista.width, vista.height, Bitmap.Config.ARGB_8888)
        vista.draw(Canvas(imagen))
        // The relative path resolves against the test's working directory.
        File("target/pantalla.png").outputStream().use { imagen.compress(Bitmap.CompressFormat.PNG, 100, it) }

        // Collects each node's Text values, then its children's, depth first.
        fun textos(n: SemanticsNode): List<String> =
            n.config.getOrElse(SemanticsProperties.Text) { emptyList() }.map { it.text } + n.children.flatMap { textos(it) }
        // Uses the unmerged tree so texts inside merged nodes are listed separately.
        val enPantalla = compose.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().flatMap { textos(it) }
        println("Pantalla guardada en target/pantalla.png. Textos:")
        enPantalla.forEach { println("  $it") }
        assertTrue("tras el vídeo no sale el inicio", "NUEVO PARTIDO" in enPantalla)
    }
}
