/*
 * Shared helpers and Compose building blocks for a padel scoring UI. Two pure functions turn a
 * duration in milliseconds and a pair of point counts into display strings. The composables render
 * a gesture picker, a three-column statistics row, styled text inputs and a selectable option
 * button. None of them holds shared state: each takes its current value from the caller and
 * reports changes only through a callback, so the caller must feed the new value back before the
 * UI changes. CampoTextoJugador builds on CampoTexto and adds tappable name suggestions below it.
 */
package es.lorbezo.padelscorepro.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.AssistChip
import androidx.compose.material3.AssistChipDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import es.lorbezo.padelscorepro.R
import es.lorbezo.padelscorepro.ui.theme.SportyColors
import java.util.Locale

/**
 * Converts a duration to hours and minutes by integer division and drops the leftover seconds. For
 * example, 3_900_000 ms is 3900 s, which gives 1 h and 5 min, printed as "1h 05min"; 125_000 ms
 * gives 0 h and 2 min, printed as "2min".
 */
fun formatearTiempo(ms: Long): String {
    // Zero and negative durations return this fixed literal instead of going through the minute
    // format below.
    if (ms <= 0) return "0h 0m"
    val totalSegundos = ms / 1000
    val horas = totalSegundos / 3600
    val minutos = (totalSegundos % 3600) / 60

    // Minutes are padded to two digits only when an hour part is shown; the default locale decides
    // how the digits are written.
    return if (horas > 0) String.format(Locale.getDefault(), "%dh %02dmin", horas, minutos)
    else String.format(Locale.getDefault(), "%dmin", minutos)
}

/**
 * Chooses the label for one side's point count p, given the opponent's count pRival; call it once
 * per side with the arguments swapped. The mode string must match exactly, and any value other
 * than the two named modes falls through to unlimited-advantage scoring.
 */
fun obtenerTextoPuntosUI(p: Int, pRival: Int, enTieBreak: Boolean, tipoPartido: String): String {
    // During a tie-break the raw count is shown, so 7 points display as "7" whatever the mode.
    if (enTieBreak) return p.toString()

    // --- CASO: STAR POINT (Ventaja) ---
    if (tipoPartido == "STAR POINT") {
        // The specific pairs are tested before the plain 0/15/30 mapping. Any count of 3 or more
        // that matches no pair, such as 3-1 or 6-5, ends in the else branch and shows "40".
        return when {
            // Caso: Iguales a 3 (D1)
            p == 3 && pRival == 3 -> "D1"

            // Caso: Yo tengo 4, el rival 3 (AD1)
            p == 4 && pRival == 3 -> "AD1"
            // The trailing side keeps "40" while the leader shows the advantage label; at 3-4 this
            // call returns "40" and the swapped call returns "AD1".
            p == 3 && pRival == 4 -> "40"

            // Caso: Iguales a 4 (D2)
            p == 4 && pRival == 4 -> "D2"

            // Caso: Yo tengo 5, el rival 4 (AD2)
            p == 5 && pRival == 4 -> "AD2"
            // The same rule applies one level higher: at 4-5 the trailing side shows "40" and the
            // leader shows "AD2".
            p == 4 && pRival == 5 -> "40"

            // Caso: Iguales a 5 (SP)
            p == 5 && pRival == 5 -> "SP"

            // Mapeo estándar
            p == 0 -> "0"
            p == 1 -> "15"
            p == 2 -> "30"
            else -> "40"
        }
    }

    // --- CASO: PUNTO DE ORO ---
    if (tipoPartido == "PUNTO DE ORO") {
        // Only the 3-3 tie gets a special label; every other p maps by its own value, so any count
        // above 3 still reads "40".
        return if (p == 3 && pRival == 3) "ORO" else when(p) {
            0 -> "0"; 1 -> "15"; 2 -> "30"; else -> "40"
        }
    }

    // --- CASO: STANDARD (Ventajas ilimitadas) ---
    return when {
        // Caso de igualdad. Ejemplo: 3-3, 4-4, 5-5...
        p == pRival && p >= 3 -> "40"

        // Caso de ventaja a partir del 4.
        // Ejemplo: 4-3 (Adv), 5-4 (Adv)
        p > pRival && p >= 4 -> "ADV"

        // Mapeo estándar para 0, 1, 2 y 3.
        p == 0 -> "0"
        // A trailing side with 3 or more points, such as 4 against 5 or 3 against 2, matches none
        // of the earlier branches and shows "40".
        p == 1 -> "15"
        p == 2 -> "30"
        else -> "40"
    }
}

/**
 * Button that opens a menu of gesture codes. Its label shows the display name for selected, or the
 * raw selected string when it is not one of the known codes.
 */
@Composable
fun GestoDropdown(label: String, selected: String, onSelect: (String) -> Unit) {
    // Menu visibility lives only inside this composable and resets when the composable leaves
    // composition.
    var expanded by remember { mutableStateOf(false) }
    // mapOf keeps insertion order, so the menu lists the gestures in the order written here; the
    // map is rebuilt on each recomposition.
    val gestosMap = mapOf(
        "Pointing_Up" to "☝️ Dedo Arriba", "Victory" to "✌️ Dos Dedos", "Closed_Fist" to "✊ Puño Cerrado",
        "Open_Palm" to "🖐️ Palma Abierta", "Thumb_Up" to "👍 Pulgar Arriba", "Thumb_Down" to "👎 Pulgar Abajo",
        "ILoveYou" to "🤘 Rock"
    )

    Box(modifier = Modifier.padding(4.dp)) {
        Button(
            onClick = { expanded = true },
            modifier = Modifier.height(35.dp),
            shape = RoundedCornerShape(8.dp),
            colors = ButtonDefaults.buttonColors(containerColor = SportyColors.Raised, contentColor = Color.White),
            contentPadding = PaddingValues(horizontal = 8.dp, vertical = 0.dp)
        ) {
            Text("$label: ${gestosMap[selected] ?: selected}", color = Color.White, fontSize = 11.sp, fontWeight = FontWeight.Bold)
        }
        DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
            // Picking an item passes back the code key, not the display name, and then closes the
            // menu.
            gestosMap.forEach { (codigo, nombre) ->
                DropdownMenuItem(
                    text = { Text(nombre) },
                    onClick = { onSelect(codigo); expanded = false }
                )
            }
        }
    }
}

/**
 * Renders one statistics line: team 1's value, a centred title and team 2's value, in a 1:2:1
 * width split. isGold switches both side cells from cyan to gold together.
 */
@Composable
fun FilaEstadistica(valorE1: String, titulo: String, valorE2: String, isGold: Boolean = false) {
    // Color base para los extremos
    val bgColor = if (isGold) SportyColors.GoldPP else SportyColors.CyanPP

    // The fixed 32dp height combined with fillMaxHeight keeps all three cells the same height, so
    // their backgrounds form one continuous bar. The 1dp vertical padding leaves a thin gap
    // between stacked rows.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(32.dp)
            .padding(vertical = 1.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        // --- COLUMNA DE EQUIPO 1 (25%) ---
        Box(
            modifier = Modifier
                .weight(0.25f)
                .fillMaxHeight()
                .background(bgColor), // Cian/Dorado
            contentAlignment = Alignment.Center
        ) {
            Text(
                text = valorE1,
                color = SportyColors.DeepBlue,
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold
            )
        }

        // --- COLUMNA CENTRAL: TÍTULOS (50%) ---
        Box(
            modifier = Modifier
                .weight(0.5f)
                .fillMaxHeight()
                .background(SportyColors.DarkRow),
            contentAlignment = Alignment.Center
        ) {
            Text(
                text = titulo,
                color = Color.White,
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold,
                letterSpacing = 1.sp,
                textAlign = TextAlign.Center
            )
        }

        // --- COLUMNA DE EQUIPO 2 (25%) ---
        Box(
            modifier = Modifier
                .weight(0.25f)
                .fillMaxHeight()
                .background(bgColor), // Cian/Dorado
            contentAlignment = Alignment.Center
        ) {
            Text(
                text = valorE2,
                color = SportyColors.DeepBlue,
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold
            )
        }
    }
}

/**
 * Single-line text input whose styling is fixed here; only the value, label and leading icon vary
 * per caller. imePadding lifts it above the on-screen keyboard, and transparent indicator colours
 * hide the underline whether or not the field has focus.
 */
@Composable
fun CampoTexto(value: String, onValueChange: (String) -> Unit, label: String, icon: androidx.compose.ui.graphics.vector.ImageVector) {
    TextField(
        value = value, onValueChange = onValueChange,
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 4.dp)
            .imePadding(),
        label = { Text(label) },
        leadingIcon = { Icon(imageVector = icon, contentDescription = null) },
        shape = RoundedCornerShape(14.dp),
        colors = TextFieldDefaults.colors(
            focusedTextColor = SportyColors.Ink, unfocusedTextColor = SportyColors.Ink,
            focusedContainerColor = SportyColors.Raised, unfocusedContainerColor = SportyColors.Raised,
            cursorColor = SportyColors.Ball,
            focusedIndicatorColor = Color.Transparent, unfocusedIndicatorColor = Color.Transparent,
            focusedLeadingIconColor = SportyColors.Ball, unfocusedLeadingIconColor = SportyColors.Ink2,
            focusedLabelColor = SportyColors.Ball, unfocusedLabelColor = SportyColors.Ink2
        ),
        // 1. Capitalizar Oraciones: Pone la primera letra en mayúscula al escribir
        keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Sentences),
        // 2. Forzar línea única (Nombres de jugador nunca ocupan 2 líneas)
        singleLine = true
    )
}

/**
 * Player name field with a row of chips for saved names; tapping a chip writes that name into the
 * field through onValueChange.
 */
@Composable
fun CampoTextoJugador(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    sugerencias: List<String>
) {
    // Column organizada de arriba a abajo
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // 1. Campo de texto con icono de persona
        CampoTexto(value, onValueChange, label, Icons.Default.Person)

        // 2. No mostrar como sugerencia el nombre que ya está escrito
        val sugerenciasFiltradas = sugerencias.filter { !it.equals(value, ignoreCase = true) }

        // 3. Solo visualizamos la fila si hay nombres que no sean el actual
        if (sugerenciasFiltradas.isNotEmpty()) {
            // The filter above ignores case, so once a chip is tapped and the caller feeds the
            // name back, that chip disappears on the next recomposition. Names repeated in
            // sugerencias still show as repeated chips.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .horizontalScroll(rememberScrollState()) // Permite desplazar las sugerencias
                    .padding(bottom = 4.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top
            ) {
                // Chips follow list order inside the horizontally scrolling row, so a long list
                // extends sideways instead of wrapping.
                sugerenciasFiltradas.forEach { nombreGuardado ->
                    AssistChip(
                        onClick = { onValueChange(nombreGuardado) },
                        label = {
                            Text(nombreGuardado, fontSize = 12.sp)
                        },
                        modifier = Modifier.padding(end = 6.dp),
                        colors = AssistChipDefaults.assistChipColors(
                            containerColor = SportyColors.Raised,
                            labelColor = SportyColors.Ink
                        )
                    )
                }
            }
        }
    }
}

/**
 * Toggle-like button: the caller decides esSeleccionado and receives taps through onSelect, so the
 * highlight changes only after the caller updates that flag.
 */
@Composable
fun SelectorOpcion(
    texto: String,
    esSeleccionado: Boolean,
    mostrarEstrella: Boolean = true,
    modifier: Modifier = Modifier,
    onSelect: () -> Unit
) {
    // The padding and minimum height are appended to the caller's modifier rather than replacing
    // it, so any size or weight the caller passes still applies.
    Button(
        onClick = onSelect,
        modifier = modifier
            .padding(horizontal = 4.dp)
            // Altura mínima que permite envolver el texto en dos líneas
            .heightIn(min = 46.dp),
        shape = RoundedCornerShape(12.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = if (esSeleccionado) SportyColors.Ball
            else SportyColors.Raised,
            contentColor = if (esSeleccionado) SportyColors.BallInk
            else SportyColors.Ink
        ),
        // Padding interno del botón
        contentPadding = PaddingValues(horizontal = 12.dp, vertical = 6.dp)
    ) {
        // The racket icon appears only when the option is selected and mostrarEstrella is left
        // true; unselected options never show it.
        if (esSeleccionado && mostrarEstrella) {
            // Icono de padel a la izquierda
            Icon(
                painter = painterResource(id = R.drawable.ic_sports_tennis),
                contentDescription = null,
                modifier = Modifier
                    .size(18.dp)
                    .padding(end = 4.dp)
            )
        }

        // Text wraps to at most two lines, and anything longer is cut off after the second line.
        Text(
            text = texto,
            fontSize = 14.sp,
            textAlign = TextAlign.Center,
            softWrap = true,
            maxLines = 2,
            // Interlineado para separar las dos líneas
            style = LocalTextStyle.current.copy(
                lineHeight = 16.sp
            )
        )
    }
}
