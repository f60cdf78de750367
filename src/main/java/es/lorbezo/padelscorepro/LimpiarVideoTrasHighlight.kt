/*
 * Waits five seconds, then closes the highlight window, deletes the finished clip and clears the
 * saved reference, but only if the window is still open on that same file.
 */
package es.lorbezo.padelscorepro

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay
import java.io.File

internal suspend fun limpiarVideoTrasHighlight(
    archivoTerminado: File?,
    ventanaHighlightAbierta: MutableState<Boolean>,
    videoParaGuardar: MutableState<File?>
) {
    delay(5000L)
    if (ventanaHighlightAbierta.value && videoParaGuardar.value == archivoTerminado) {
        ventanaHighlightAbierta.value = false
        archivoTerminado?.delete()
        videoParaGuardar.value = null
    }
}
