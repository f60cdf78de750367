/*
 * Sends a temporary report file through enviarReporteAWeb, then passes the success flag and result
 * text to mostrarResultadoEnvio on the main thread.
 */
package es.lorbezo.padelscorepro.ui.components

import android.content.Context
import androidx.compose.runtime.MutableState
import es.lorbezo.padelscorepro.reporting.enviarReporteAWeb
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun enviarReporte(
    context: Context,
    temporal: File,
    enviando: MutableState<Boolean>
) {
    val (ok, resultado) = enviarReporteAWeb(context, temporal)
    // Switched to Main because the handler shows toasts and starts an activity.
    withContext(Dispatchers.Main) { mostrarResultadoEnvio(temporal, ok, context, resultado, enviando) }
}
