package es.lorbezo.padelscorepro.ui.theme

import androidx.compose.ui.graphics.Color

// ═══════════════════════════════════════════════════════════════════════════
// Paleta cromática centralizada — "Marcador Inteligente"
// ═══════════════════════════════════════════════════════════════════════════
//
// Las vistas deben referenciar estos tokens en lugar de colores sueltos.
// Los alias del final apuntan a los tokens base.
// ═══════════════════════════════════════════════════════════════════════════
object SportyColors {
    // ── CONTENEDORES ─────────────────────────────────────────────────────────
    val Night      = Color(0xFF0A1422)   // fondo: negro muy profundo, azulado
    /**
     * Surface and Raised step up from Night to show elevation; the theme maps the surfaceContainer
     * roles onto them.
     */
    val Surface    = Color(0xFF12223A)   // tarjetas / superficies elevadas
    val Raised     = Color(0xFF1A2E4B)   // más elevado: swatches, estados
    val Ink        = Color(0xFFEAF1FA)   // texto principal: blanco frío
    val Ink2       = Color(0xFF93A6BF)   // texto secundario / muted
    val Ink3       = Color(0xFF5E7290)   // más atenuado: hints, labels mínimos

    // ── ACENTOS DE JUEGO ─────────────────────────────────────────────────────
    val Ball       = Color(0xFFDDF247)   // acento principal de la app: "pelota"
    /**
     * Dark contrast colour for text and icons drawn on Ball; OnAccent and onPrimary both use it.
     */
    val BallInk    = Color(0xFF1A2300)   // texto/icono sobre Ball
    val TeamA      = Color(0xFF3CCBF4)   // equipo A
    val TeamB      = Color(0xFFFF7A45)   // equipo B
    val Gold       = Color(0xFFF2C14E)   // dorado PRO / VIP
    val Danger     = Color(0xFFE5484D)   // peligro / error / borrar

    // ── ALIASES DE COMPATIBILIDAD (no redefinir, todos apuntan a los de arriba)
    val DeepBlue             = Night
    val DarkRow              = Surface
    val CyanPP               = TeamA
    val GoldPP               = Gold
    val BackgroundConfig     = Night
    val CardConfig           = Surface
    val AccentColor          = Ball          // color acento principal
    /**
     * Same colour as Ball, not a lighter shade; changing Ball changes every alias that points to
     * it.
     */
    val AccentColorLighter   = Ball
    val YellowLine           = Ball          // línea decorativa
    val OnAccent             = BallInk       // texto sobre fondo Ball
}
