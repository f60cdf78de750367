/*
 * Drives PozoScreen in a bare ComponentActivity from setup to the final ranking, and checks what
 * it stores through PozoManager and PozoHistorialManager. The screen's callbacks write into the
 * test's fields: spoken lines go to dichos, the playing notice sets jugandoNotificado and leaving
 * sets salido. puntoA, puntoB and deshacer are snapshot counters passed in as arguments. Bumping
 * one recomposes the screen, which then scores a point for that side or undoes the last point.
 * Every check of saved state reads it back with PozoManager.cargar, so it relies on the screen
 * storing each step.
 */
package es.lorbezo.padelscorepro.pozo

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.Snapshot
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric

@RunWith(AndroidJUnit4::class)
class PozoScreenTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val dichos = mutableListOf<String>()
    /**
     * Snapshot state, so an increment made outside composition reaches PozoScreen as a new
     * argument once the change is applied.
     */
    private var puntoA by mutableIntStateOf(0)
    private var puntoB by mutableIntStateOf(0)
    private var deshacer by mutableIntStateOf(0)
    private var jugandoNotificado = false
    private var salido = false
    /**
     * Turning this off and on removes PozoScreen from the composition and adds it back, which
     * stands in for reopening the screen.
     */
    private var visible by mutableStateOf(true)

    // The app's manifest declares no ComponentActivity, so the screen goes into one built directly.
    private fun abrir() = Robolectric.buildActivity(ComponentActivity::class.java).setup().get().setContent {
        if (visible) PozoScreen(
            { dichos += it }, {}, puntoA, puntoB, deshacer,
            { jugando, _, _, _ -> if (jugando) jugandoNotificado = true }, { salido = true }
        )
    }

    private fun click(texto: String) = rule.onNodeWithText(texto).performClick()

    /** Players (one fewer than the default 5 per [quitar]), blank names, by points to 4. */
    private fun configurarPorPuntos(quitar: Int) {
        // Each Menos click here takes one player off the default 5.
        repeat(quitar) { rule.onNodeWithContentDescription("Menos").performClick() }
        click("Siguiente"); click("Siguiente"); click("POR PUNTOS")
        // performScrollTo brings the stepper into view before each of the twelve clicks.
        repeat(12) { rule.onNodeWithContentDescription("Menos").performScrollTo().performClick() }
        click("Siguiente"); click("Empezar pozo")
    }

    private fun partido(): PozoPartido {
        rule.waitForIdle()
        // The current match is the one at rondaActual in the stored pozo; the !! fails the test if
        // nothing was stored.
        return PozoManager.cargar(context)!!.let { it.partidos[it.rondaActual] }
    }
    /**
     * Blank names show as Jugador N, numbered from 1 and joined with " / ".
     */
    private fun nombres(l: List<Int>) = l.joinToString(" / ") { "Jugador ${it + 1}" }
    // A counter bumped from outside the composition, as MainActivity does, then the frame it causes.
    private fun bump(accion: () -> Unit) { rule.waitForIdle(); accion(); Snapshot.sendApplyNotifications(); rule.waitForIdle() }

    @Test
    fun pozoDeCincoPorPuntosHastaElHistorial() {
        abrir()
        configurarPorPuntos(0)
        val p1 = partido()
        // Five players get a five-round schedule.
        assertEquals(5, PozoManager.cargar(context)!!.partidos.size)
        rule.onNodeWithText("Descansan: ${nombres(p1.descansan)}").assertExists()
        click("EMPEZAR")
        val mitadA = nombres(p1.equipoA).uppercase()
        // A team's half is labelled with its names in upper case, and tapping it scores a point
        // for that team.
        click(mitadA)
        bump { puntoB++ }
        bump { puntoA++ }
        bump { deshacer++ }
        // A, then B, then A, then undo, leave the points won by 1 and 2.
        assertEquals(listOf(1, 2), PozoManager.cargar(context)!!.historialPuntosPartido)
        // Three more taps take team A from 1 to 4, the target, which ends the match.
        repeat(3) { click(mitadA) }
        assertEquals("Partido acabado. Ganan ${nombres(p1.equipoA)}", dichos.last())
        assertTrue(jugandoNotificado)

        click("SIGUIENTE RONDA"); click("EMPEZAR")
        // Four remote points for team B from 0-0 reach the target of 4.
        repeat(4) { bump { puntoB++ } }
        assertEquals("Partido acabado. Ganan ${nombres(partido().equipoB)}", dichos.last())
        click("TERMINAR POZO")
        rule.waitForIdle()

        val final = PozoManager.cargar(context)!!
        val guardado = PozoHistorialManager.obtenerHistorialPozos(context).single()
        assertEquals(2, guardado.partidosJugados)
        // jugadorIdx is zeroed on both sides, so only the other ranking fields are compared.
        assertEquals(PozoEngine.calcularRanking(final).map { it.copy(jugadorIdx = 0) }, guardado.ranking.map { it.copy(jugadorIdx = 0) })
        click("SALIR")
        assertTrue(salido)
        // Leaving clears the stored pozo.
        assertNull(PozoManager.cargar(context))
    }

    @Test
    fun pozoEnCursoVuelveAlReabrir() {
        abrir()
        configurarPorPuntos(1)
        click("EMPEZAR")
        click(nombres(partido().equipoA).uppercase())
        // Hiding the screen disposes it, so on showing it again the match must come back from
        // storage.
        bump { visible = false }
        bump { visible = true }
        // With 4 players the schedule has 3 rounds.
        rule.onNodeWithText("PARTIDO 1 DE 3").assertExists()
        bump { puntoA++ }
        // The point tapped before hiding was kept, so one remote point makes 2.
        assertEquals(2, PozoManager.cargar(context)!!.puntosA)
    }
}
