/*
 * Turns saved pozo results into three outputs: a CSV of every ranking row across all pozos, a
 * plain-text podium summary, and a JPEG ranking card. compartirResumenPozo combines the last two.
 * It draws the card with generarImagenResumenPozo and attaches the text from
 * construirTextoCompartirPozo to one share intent, falling back to text alone when the image
 * cannot be stored. In all three, a player's position is their index in pg.ranking plus one, so
 * list order is taken as the final standing.
 */
package es.lorbezo.padelscorepro.reporting

import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.util.Log
import es.lorbezo.padelscorepro.pozo.PozoGuardado
import java.io.File

/**
 * Reports every outcome, including failures, through onFinish as a user-facing message; it does no
 * threading of its own, so the caller chooses the thread.
 */
fun exportarHistorialPozosCsv(
    context: Context,
    pozos: List<PozoGuardado>,
    onFinish: (String) -> Unit
) {
    // An empty list ends early and creates no file.
    if (pozos.isEmpty()) {
        onFinish("No hay pozos que exportar")
        return
    }

    val csvContent = buildString {
        // Header labels are joined as they are, while each data cell below passes through
        // csvCelda.
        append(listOf(
            "fecha", "numJugadores", "partidosJugados", "aTiempo",
            "posicion", "nombre", "jugados", "ganados", "puntosRanking",
            "puntosFavor", "puntosContra"
        ).joinToString(","))
        append("\n")

        // Writes one row per player per pozo, so the pozo-level columns repeat on each of that
        // pozo's rows; pozos of 4 and 6 players give 10 data rows.
        for (pg in pozos) {
            pg.ranking.forEachIndexed { index, r ->
                append(listOf<Any>(
                    pg.fecha,
                    pg.numJugadores,
                    pg.partidosJugados,
                    pg.aTiempo,
                    index + 1,
                    r.nombre,
                    r.jugados,
                    r.ganados,
                    r.puntosRanking,
                    r.puntosFavor,
                    r.puntosContra
                ).joinToString(",") { csvCelda(it.toString()) })
                append("\n")
            }
        }
    }

    // The millisecond timestamp gives each export a new file name.
    val fileName = "Historial_Pozos_${System.currentTimeMillis()}.csv"

    try {
        // Before Android 10 the CSV is written with a plain File into the app's own external
        // Downloads directory. From Android 10 on it is inserted through MediaStore into shared
        // Downloads under a PadelScore subfolder.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            val downloadsDir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
            val file = File(downloadsDir, fileName)
            file.writeText(csvContent)
            onFinish("CSV guardado en carpeta Descargas")
            return
        } else {
            val contentValues = ContentValues().apply {
                put(MediaStore.MediaColumns.DISPLAY_NAME, fileName)
                put(MediaStore.MediaColumns.MIME_TYPE, "text/csv")
                put(
                    MediaStore.MediaColumns.RELATIVE_PATH,
                    Environment.DIRECTORY_DOWNLOADS + "/PadelScore"
                )
            }
            val uri = context.contentResolver.insert(
                MediaStore.Downloads.EXTERNAL_CONTENT_URI,
                contentValues
            )

            // A null URI means MediaStore created no entry, so there is nothing to write to.
            if (uri == null) {
                onFinish("Error al guardar CSV")
                return
            }

            context.contentResolver.openOutputStream(uri)?.use { outStream ->
                outStream.write(csvContent.toByteArray(Charsets.UTF_8))
            }
        }
        onFinish("CSV guardado en Descargas/PadelScore")
    } catch (e: Exception) {
        // Any exception from either write path is logged and reported with a generic message.
        Log.e("CSV", "Error exportando historial de pozos", e)
        onFinish("Error al exportar CSV")
    }
}

/**
 * Positions 1 to 3 get medal emoji and later ones a number with a dot, e.g. "4. Ana — 12 pts (3/5
 * ganados)".
 */
fun construirTextoCompartirPozo(pg: PozoGuardado): String = buildString {
    append("🎾 ¡Pozo de pádel!\n")
    append("👥 ${pg.numJugadores} jugadores · ${pg.partidosJugados} partidos\n\n")
    append("🏆 CLASIFICACIÓN:\n")
    pg.ranking.forEachIndexed { index, r ->
        val medalla = when (index) {
            0    -> "🥇"
            1    -> "🥈"
            2    -> "🥉"
            else -> "${index + 1}."
        }
        append("$medalla ${r.nombre} — ${r.puntosRanking} pts (${r.ganados}/${r.jugados} ganados)\n")
    }
}

/**
 * Fixed 1080 px width, with the height growing with the number of players.
 */
private fun generarImagenResumenPozo(pg: PozoGuardado): Bitmap {
    val W          = 1080
    val MARGEN     = 48
    val COL_FONDO  = Color.parseColor("#003566")
    val COL_FILA   = Color.parseColor("#1B263B")
    val COL_GOLD   = Color.parseColor("#FFD700")
    val COL_BLANCO = Color.WHITE

    val H_TITULO  = 150
    val H_FILA    = 96
    val H_EXTRA   = 50
    // Margins, title band, subtitle band, one row per player and 20 px spare; 8 players give 96 +
    // 150 + 50 + 768 + 20 = 1084 px.
    val H         = MARGEN * 2 + H_TITULO + H_EXTRA + pg.ranking.size * H_FILA + 20

    val bmp    = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bmp)
    canvas.drawColor(COL_FONDO)

    val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    // y is the top of the band being drawn, and text baselines are offsets from it.
    var y = MARGEN.toFloat()

    paint.color      = COL_GOLD
    paint.textSize   = 40f
    paint.isFakeBoldText = true
    // One Paint is reused, so every property set here carries into later draws until changed.
    paint.textAlign  = Paint.Align.CENTER
    canvas.drawText("🏆 CLASIFICACIÓN FINAL", W / 2f, y + 40f, paint)
    y += H_TITULO

    paint.color      = Color.argb(180, 255, 255, 255)
    paint.textSize   = 24f
    paint.isFakeBoldText = false
    canvas.drawText("${pg.numJugadores} jugadores · ${pg.partidosJugados} partidos", W / 2f, y + 24f, paint)
    y += H_EXTRA

    pg.ranking.forEachIndexed { index, r ->
        val medalla = when (index) {
            0    -> "🥇"
            1    -> "🥈"
            2    -> "🥉"
            else -> "${index + 1}."
        }

        // The leader's row is gold with dark text; the others are dark with white text.
        paint.color = if (index == 0) COL_GOLD else COL_FILA
        // The rectangle is 12 px shorter than the row step, leaving a gap between rows.
        canvas.drawRect(MARGEN.toFloat(), y, (W - MARGEN).toFloat(), (y + H_FILA - 12f), paint)

        val colorTexto = if (index == 0) COL_FONDO else COL_BLANCO
        paint.textAlign      = Paint.Align.LEFT
        paint.color          = colorTexto
        paint.textSize       = 36f
        paint.isFakeBoldText = true
        canvas.drawText(medalla, (MARGEN + 20).toFloat(), (y + 52f), paint)
        canvas.drawText(r.nombre, (MARGEN + 110).toFloat(), (y + 40f), paint)

        paint.textSize       = 20f
        paint.isFakeBoldText = false
        canvas.drawText("${r.ganados} de ${r.jugados} ganados · ${r.puntosFavor}-${r.puntosContra}", (MARGEN + 110).toFloat(), (y + 68f), paint)

        paint.textAlign      = Paint.Align.RIGHT
        paint.textSize       = 32f
        paint.isFakeBoldText = true
        // Points are right-aligned to the margin, so they line up whatever the name length.
        canvas.drawText("${r.puntosRanking} pts", (W - MARGEN - 16).toFloat(), (y + 50f), paint)

        y += H_FILA
    }

    return bmp
}

/**
 * The Context must be able to start activities, and every path ends in a chooser.
 */
fun compartirResumenPozo(context: Context, pg: PozoGuardado) {
    val textoCompartir = construirTextoCompartirPozo(pg)

    try {
        val bitmap = generarImagenResumenPozo(pg)

        val cv = ContentValues().apply {
            put(MediaStore.Images.Media.TITLE, "Pozo Padel")
            put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
        }
        // The JPEG goes into the shared Images collection so the receiving app can open it by URI.
        val uri = context.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cv)

        // With no URI there is nowhere to put the image, so only the text is shared.
        if (uri == null) {
            val textIntent = Intent(Intent.ACTION_SEND).apply {
                type = "text/plain"
                putExtra(Intent.EXTRA_TEXT, textoCompartir)
            }
            context.startActivity(Intent.createChooser(textIntent, "Compartir Pozo"))
            return
        }

        context.contentResolver.openOutputStream(uri)?.use { stream ->
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, stream)
        }

        val shareIntent = Intent(Intent.ACTION_SEND).apply {
            type = "image/jpeg"
            putExtra(Intent.EXTRA_STREAM, uri)
            putExtra(Intent.EXTRA_TEXT, textoCompartir)
            // Lets the chosen app read the image URI.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        context.startActivity(Intent.createChooser(shareIntent, "Compartir Pozo"))

    } catch (e: Exception) {
        // Any failure while building or saving the image falls back to sharing the text alone.
        Log.e("CompartirPozo", "Error generando imagen del pozo", e)
        val textIntent = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_TEXT, textoCompartir)
        }
        context.startActivity(Intent.createChooser(textIntent, "Compartir Pozo"))
    }
}
