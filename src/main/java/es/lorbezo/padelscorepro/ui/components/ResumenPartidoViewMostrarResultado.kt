/*
 * Reports the outcome of a report upload. It clears the sending flag and deletes the temporary
 * file. On success it opens the returned text in a viewer; otherwise it shows that text as an
 * error.
 */
package es.lorbezo.padelscorepro.ui.components

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import android.widget.Toast
import androidx.compose.runtime.MutableState
import java.io.File

internal fun mostrarResultadoEnvio(
    temporal: File,
    ok: Boolean,
    context: Context,
    resultado: String,
    enviando: MutableState<Boolean>
) {
    enviando.value = false
    // Deletion errors are swallowed so the result is still shown.
    try { temporal.delete() } catch (_: Exception) {}
    if (ok) {
        Toast.makeText(context, "✅ Informe enviado", Toast.LENGTH_SHORT).show()
        // On success resultado is parsed as a URI; a failure to open it is only logged.
        try { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(resultado))) }
        catch (e: Exception) { Log.e("Reporte", "No se pudo abrir el navegador", e) }
    } else Toast.makeText(context, "❌ $resultado", Toast.LENGTH_LONG).show()
}
