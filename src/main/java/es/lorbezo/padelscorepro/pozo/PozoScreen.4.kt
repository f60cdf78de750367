package es.lorbezo.padelscorepro.pozo

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.TextButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import es.lorbezo.padelscorepro.ui.theme.SportyColors
import es.lorbezo.padelscorepro.ui.theme.barlowCondensed

internal fun cerrarRanking(mostrandoRanking: MutableState<Boolean>) {
    mostrandoRanking.value = false
}

internal fun cancelarSalir(confirmarSalir: MutableState<Boolean>) {
    confirmarSalir.value = false
}

// Confirms leaving: clears the saved pozo, closes the dialog and exits.
@Composable
internal fun BotonConfirmarSalir(context: Context, onSalir: () -> Unit, confirmarSalir: MutableState<Boolean>) {
    // The click lambda is remembered only by context and onSalir, so it keeps writing to the first
    // confirmarSalir state it saw, even if a different one is passed later.
    TextButton(
        onClick = remember(context, onSalir) {
            {
                // The saved pozo is cleared before onSalir runs, so the exit callback never runs
                // while it is still stored.
                PozoManager.borrar(context)
                confirmarSalir.value = false
                onSalir()
            }
        },
        content = { Text("Salir") },
    )
}

@Composable
internal fun BotonCancelarSalir(confirmarSalir: MutableState<Boolean>) {
    // With no keys, this lambda stays bound to the first confirmarSalir passed for as long as the
    // button is composed.
    TextButton(
        onClick = remember {
            {
                confirmarSalir.value = false
            }
        },
        content = { Text("Cancelar") },
    )
}

@Composable
private fun TarjetaParejaPozo(nombres: String, color: Color, modifier: Modifier, resultado: String? = null) {
    Row(
        modifier = modifier
            .clip(RoundedCornerShape(16.dp))
            .background(color.copy(alpha = 0.14f))
            .border(1.dp, color.copy(alpha = 0.35f), RoundedCornerShape(16.dp))
            .padding(14.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives the names all width the result leaves free, keeping the result at the
        // end.
        Text(
            text = nombres.uppercase(),
            modifier = Modifier.weight(1f),
            color = SportyColors.ink,
            fontSize = 20.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = barlowCondensed,
            lineHeight = 22.sp,
        )
        // A null resultado shows only the names.
        resultado?.let { texto ->
            Text(
                text = texto,
                color = color,
                fontSize = 40.sp,
                fontWeight = FontWeight.ExtraBold,
                fontFamily = barlowCondensed,
            )
        }
    }
}
