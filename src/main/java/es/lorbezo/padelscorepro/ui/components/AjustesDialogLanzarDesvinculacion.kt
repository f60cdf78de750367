/*
 * Ends an unlink attempt. On success it removes the stored activation, closes the code prompt and
 * the dialog, and shows a success toast. On failure it only shows an error toast.
 */
package es.lorbezo.padelscorepro.ui.components

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import es.lorbezo.padelscorepro.pro.ProManager

private fun lanzarDesvinculacion(
    ok: Boolean,
    context: Context,
    msg: String,
    onDismiss: () -> Unit,
    desvinculando: MutableState<Boolean>,
    pidiendoCodigo: MutableState<Boolean>
) {
    // Reset before branching, so both outcomes end the in-progress state.
    desvinculando.value = false
    if (ok) {
        ProManager.borrarActivacion(context)
        pidiendoCodigo.value = false
        Toast.makeText(context, "✅ $msg", Toast.LENGTH_LONG).show()
        onDismiss()
    } else Toast.makeText(context, "❌ $msg", Toast.LENGTH_LONG).show()
}
