/*
 * Stateless Compose building blocks for the app's screens: icons, icon buttons, primary and
 * secondary buttons, a step progress bar, the brand mark, titles, labels, selectable option cards,
 * a wizard footer and help text. Every component takes its data and callbacks as parameters and
 * keeps no state, so selection and step values are owned by the caller. Colours come from
 * SportyColors and condensed headings from barlowCondensed. Larger pieces are built from smaller
 * ones: BotonIcono and both buttons draw their icons through Icono, and PieNavegacion places a
 * BotonSecundario next to a BotonPrincipal.
 */
package es.lorbezo.padelscorepro.ui.components

import androidx.annotation.DrawableRes
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import es.lorbezo.padelscorepro.R
import es.lorbezo.padelscorepro.ui.theme.SportyColors
import es.lorbezo.padelscorepro.ui.theme.barlowCondensed

/**
 * Sistema de diseño reutilizable (primitivas deportivas). Centraliza iconos,
 * botones y textos para que toda la app comparta la misma estética.
 */

@Composable
fun Icono(
    @DrawableRes id: Int,
    tint: Color = SportyColors.Ink,
    size: Dp = 24.dp,
    descripcion: String? = null,
) {
    // The size modifier makes the icon a square of the given size; when descripcion is null,
    // Compose treats the icon as decorative and accessibility services skip it.
    Icon(
        painter = painterResource(id),
        contentDescription = descripcion,
        modifier = Modifier.size(size),
        tint = tint,
    )
}

/** Botón de icono de 44dp (táctil), opcionalmente sobre superficie raised. */
@Composable
fun BotonIcono(
    @DrawableRes id: Int,
    descripcion: String,
    onClick: () -> Unit,
    conFondo: Boolean = false,
    tint: Color = SportyColors.Ink,
) {
    // The 44dp box gives a touch target larger than the 24dp icon; clip comes before background
    // and clickable so the raised fill and the ripple both follow the 12dp rounded corners.
    Box(
        modifier = Modifier
            .size(44.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(if (conFondo) SportyColors.Raised else Color.Transparent)
            .clickable(onClickLabel = descripcion, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        // The same descripcion is used as both the click label and the icon's content description.
        Icono(id, tint = tint, descripcion = descripcion)
    }
}

/** CTA principal: amarillo pelota con texto oscuro en una sola línea. */
@Composable
fun BotonPrincipal(
    texto: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    @DrawableRes iconoFinal: Int? = null,
    @DrawableRes iconoInicial: Int? = null,
) {
    // The caller's modifier comes first and heightIn is added after it, so the button is at least
    // 52dp tall but can grow taller with large font scaling.
    Button(
        onClick = onClick,
        modifier = modifier.heightIn(min = 52.dp),
        shape = RoundedCornerShape(14.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = SportyColors.Ball,
            contentColor = SportyColors.BallInk,
        ),
        contentPadding = PaddingValues(horizontal = 18.dp),
    ) {
        // A leading icon is drawn before the text with an 8dp gap; if both icons are given, the
        // text sits between them.
        if (iconoInicial != null) {
            Icono(iconoInicial, tint = SportyColors.BallInk, size = 20.dp)
            Spacer(Modifier.width(8.dp))
        }
        // maxLines = 1 keeps the button on a single line, so long labels are cut off instead of
        // wrapping.
        Text(
            texto,
            fontSize = 16.sp,
            fontWeight = FontWeight.Bold,
            letterSpacing = 0.4.sp,
            maxLines = 1,
        )
        if (iconoFinal != null) {
            Spacer(Modifier.width(8.dp))
            Icono(iconoFinal, tint = SportyColors.BallInk, size = 20.dp)
        }
    }
}

/** Acción secundaria sobre superficie raised. */
@Composable
fun BotonSecundario(
    texto: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    @DrawableRes icono: Int? = null,
    colorTexto: Color = SportyColors.Ink,
) {
    // Shape, minimum height and corner radius match BotonPrincipal so the two buttons line up when
    // placed side by side; colorTexto tints both the icon and the text.
    Button(
        onClick = onClick,
        modifier = modifier.heightIn(min = 52.dp),
        shape = RoundedCornerShape(14.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = SportyColors.Raised,
            contentColor = colorTexto,
        ),
        contentPadding = PaddingValues(horizontal = 16.dp),
    ) {
        if (icono != null) {
            Icono(icono, tint = colorTexto, size = 20.dp)
            Spacer(Modifier.width(8.dp))
        }
        Text(texto, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
    }
}

/** "PASO x DE y" con barra de progreso amarilla. */
@Composable
fun BarraPasos(paso: Int, total: Int, etiqueta: String) {
    // Draws a segmented bar above a row that holds the step count and the label.
    Column(Modifier.fillMaxWidth().padding(horizontal = 20.dp)) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // One segment is drawn per step, and each has weight 1f so all segments share the
            // width equally; a segment is lit when its index is below paso. For example, paso=2
            // and total=4 lights indices 0 and 1 and leaves 2 and 3 raised. If paso is 0, no
            // segment is lit; if paso is at least total, every segment is lit; if total is 0 or
            // less, no segments are drawn.
            repeat(total) { i ->
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .height(4.dp)
                        .clip(RoundedCornerShape(2.dp))
                        .background(if (i < paso) SportyColors.Ball else SportyColors.Raised),
                )
            }
        }
        // SpaceBetween puts the step count at the left edge and the label at the right edge.
        Row(
            modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.SpaceBetween,
        ) {
            // paso and total are shown exactly as given, without clamping, so the text can
            // disagree with the number of lit segments when paso is out of range.
            Text(
                "PASO $paso DE $total",
                color = SportyColors.Ink3,
                fontSize = 11.sp,
                fontWeight = FontWeight.SemiBold,
                letterSpacing = 1.sp,
            )
            Text(
                etiqueta.uppercase(),
                color = SportyColors.Ink3,
                fontSize = 11.sp,
                fontWeight = FontWeight.SemiBold,
                letterSpacing = 1.sp,
            )
        }
    }
}

/**
 * Logotipo: pelota + "PADEL" + "SCORE" (amarillo), con badge PRO
 * opcional. La pelota es un degradado radial decorativo.
 */
@Composable
fun Marca(esPro: Boolean) {
    // Builds the mark from left to right: ball, both words, then the optional badge.
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
        // The ball is a 30dp circle filled with a radial gradient from its centre outward, passing
        // through the three colour stops in list order with Ball in the middle.
        Box(
            modifier = Modifier
                .size(30.dp)
                .clip(CircleShape)
                .background(
                    Brush.radialGradient(
                        listOf(Color(0xFFF4FF8A), SportyColors.Ball, Color(0xFF9EB31F)),
                    )
                ),
        )
        Spacer(Modifier.width(10.dp))
        // There is no spacer between the two words, so they read as one word split by colour.
        Text(
            "PADEL",
            color = SportyColors.Ink,
            fontSize = 22.sp,
            fontWeight = FontWeight.ExtraBold,
            fontFamily = barlowCondensed,
        )
        Text(
            "SCORE",
            color = SportyColors.Ball,
            fontSize = 22.sp,
            fontWeight = FontWeight.ExtraBold,
            fontFamily = barlowCondensed,
        )
        // With RoundedCornerShape(50), each corner is rounded by 50 percent, which gives a pill
        // shape. The border is applied before the padding, so the outline sits around the padded
        // area and the text is inset 8dp horizontally and 3dp vertically.
        if (esPro) {
            Spacer(Modifier.width(8.dp))
            Text(
                "PRO",
                color = SportyColors.Gold,
                fontSize = 10.sp,
                fontWeight = FontWeight.Bold,
                letterSpacing = 1.sp,
                modifier = Modifier
                    .border(1.dp, SportyColors.Gold.copy(alpha = 0.6f), RoundedCornerShape(50))
                    .padding(horizontal = 8.dp, vertical = 3.dp),
            )
        }
    }
}

/** Título de pantalla: tipografía condensada, en mayúsculas. */
@Composable
fun TituloPantalla(texto: String, modifier: Modifier = Modifier) {
    // Kotlin's uppercase() uses the invariant locale. Setting lineHeight equal to fontSize keeps
    // multi-line titles tightly stacked.
    Text(
        texto.uppercase(),
        modifier = modifier.fillMaxWidth(),
        color = SportyColors.Ink,
        fontSize = 34.sp,
        fontWeight = FontWeight.ExtraBold,
        fontFamily = barlowCondensed,
        lineHeight = 34.sp,
    )
}

/** Etiqueta de campo en mayúsculas con espaciado. */
@Composable
fun EtiquetaGrupo(texto: String, modifier: Modifier = Modifier) {
    // Uses the same uppercase and letter-spacing treatment as the step bar captions, but in Ink2
    // and bold.
    Text(
        texto.uppercase(),
        modifier = modifier.fillMaxWidth(),
        color = SportyColors.Ink2,
        fontSize = 11.sp,
        fontWeight = FontWeight.Bold,
        letterSpacing = 1.4.sp,
    )
}

/**
 * Tarjeta-opción de gran tamaño con icono, título grande condensado, caption
 * gris y botón radio a la derecha.
 */
@Composable
fun OpcionDescrita(
    @DrawableRes icono: Int,
    titulo: String,
    descripcion: String,
    seleccionada: Boolean,
    onClick: () -> Unit,
) {
    // The clip and the border share one shape so that the fill and the outline follow the same
    // corners.
    val shape = RoundedCornerShape(14.dp)
    // When the card is not selected, the stroke is transparent, so no outline shows.
    val borde = if (seleccionada) SportyColors.Ball else Color.Transparent
    // clickable is placed before padding so the whole card, padding included, responds to taps.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(shape)
            .background(if (seleccionada) SportyColors.Ball.copy(alpha = 0.08f) else SportyColors.Raised)
            .border(BorderStroke(1.5.dp, borde), shape)
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icono(icono, tint = if (seleccionada) SportyColors.Ball else SportyColors.Ink3)
        Spacer(Modifier.width(12.dp))
        // weight(1f) gives the text column all the width left over, which keeps the radio circle
        // at the right edge.
        Column(Modifier.weight(1f)) {
            Text(
                titulo.uppercase(),
                color = SportyColors.Ink,
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = barlowCondensed,
            )
            Text(
                descripcion,
                color = SportyColors.Ink2,
                fontSize = 12.5.sp,
                lineHeight = 15.sp,
            )
        }
        Spacer(Modifier.width(8.dp))
        // The radio is drawn only as a border: when selected, a 6dp Ball-coloured ring in the 20dp
        // circle leaves an 8dp hollow centre (20 − 2×6); when not selected, it is a thin 2dp Ink3
        // outline.
        Box(
            modifier = Modifier
                .size(20.dp)
                .clip(CircleShape)
                .border(
                    if (seleccionada) 6.dp else 2.dp,
                    if (seleccionada) SportyColors.Ball else SportyColors.Ink3,
                    CircleShape,
                ),
        )
    }
}

/** Pie fijo del asistente: hairline + [Atrás] opcional y CTA amarillo. */
@Composable
fun PieNavegacion(
    textoSiguiente: String,
    onAtras: (() -> Unit)?,
    onSiguiente: () -> Unit,
    @DrawableRes iconoSiguiente: Int? = R.drawable.ic_arrow_forward,
) {
    // background is set before navigationBarsPadding, so the Night colour extends under the system
    // navigation bar while the buttons stay above it.
    Column(Modifier.fillMaxWidth().background(SportyColors.Night).navigationBarsPadding()) {
        HorizontalDivider(color = SportyColors.Ink.copy(alpha = 0.08f))
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A null onAtras hides the back button, and the primary button then fills the whole
            // row.
            if (onAtras != null) {
                // The back button keeps its natural width; only the primary button is weighted.
                BotonSecundario("Atrás", onAtras)
            }
            // The fourth positional argument maps to iconoFinal, so the default forward arrow
            // appears after the text; passing null for iconoSiguiente removes it.
            BotonPrincipal(textoSiguiente, onSiguiente, Modifier.weight(1f), iconoSiguiente)
        }
    }
}

/** Línea de ayuda gris. */
@Composable
fun Ayuda(texto: String, color: Color = SportyColors.Ink2) {
    // Fills the width and starts text at the leading edge, so help lines wrap under each other
    // with 16sp line spacing.
    Text(
        texto,
        modifier = Modifier.fillMaxWidth(),
        color = color,
        fontSize = 12.5.sp,
        textAlign = TextAlign.Start,
        lineHeight = 16.sp,
    )
}
