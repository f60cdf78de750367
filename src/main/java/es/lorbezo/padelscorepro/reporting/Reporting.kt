/*
 * Turns a saved PartidoGuardado, or a list of them, into shareable outputs: a CSV history, a JPEG
 * summary image drawn on a Canvas, a plain-text summary, a multi-page PDF report, and an HTTP
 * upload of a PDF file. The image and the PDF both draw a cumulative points chart built from
 * ganadoresPorPunto. The text summary and the image both leave out the decisive-points row when
 * tipoPartido is "CLÁSICO". The CSV and PDF exports write to MediaStore Downloads/PadelScore on
 * Android Q and later, and to the app-specific downloads directory below Q. enviarReporteAWeb
 * needs a PDF file that already exists on disk, such as one written by descargarReportePdf with
 * guardarEn set.
 */
package es.lorbezo.padelscorepro.reporting

import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.pdf.PdfDocument
import android.os.Environment
import android.provider.MediaStore
import android.util.Log

import es.lorbezo.padelscorepro.data.PartidoGuardado
import es.lorbezo.padelscorepro.data.ganadoresPorPunto
import es.lorbezo.padelscorepro.pro.ProManager
import es.lorbezo.padelscorepro.ui.components.formatearTiempo

import java.io.File
import java.util.concurrent.TimeUnit

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody

import org.json.JSONArray
import org.json.JSONObject

/**
 * One stat row of the summary image: team 1 value, centre label, team 2 value; oro switches both
 * side cells to the gold colour.
 */
private data class Fila(val v1: String, val titulo: String, val v2: String, val oro: Boolean = false)

/**
 * Quotes a cell only when it holds a comma, quote or newline, doubling inner quotes, so a value
 * like a"b becomes "a""b" and the column count stays stable.
 */
fun csvCelda(valor: String): String {
    return if (valor.contains(",") || valor.contains("\"") || valor.contains("\n")) {
        "\"" + valor.replace("\"", "\"\"") + "\""
    } else {
        valor
    }
}

/**
 * Builds the whole CSV in memory, then writes it in one go; onFinish receives a user-facing status
 * message on the empty, success and error paths.
 */
fun exportarHistorialCsv(context: Context, partidos: List<PartidoGuardado>, onFinish: (String) -> Unit) {
    if (partidos.isEmpty()) {
        onFinish("No hay partidos que exportar")
        return
    }

    // Both this header and each row list have 20 entries in the same order; adding a field means
    // editing both lists at the same position.
    val cabecera = listOf(
        "fecha", "equipo1", "equipo2", "resultado", "duracion", "tipoPartido",
        "ptsE1", "ptsE2", "juegosE1", "juegosE2", "breaksE1", "breaksE2",
        "oroE1", "oroE2", "setsE1", "setsE2",
        "saquesGanadosE1", "saquesPerdidosE1", "saquesGanadosE2", "saquesPerdidosE2"
    )

    val sb = StringBuilder()
    sb.append(cabecera.joinToString(","))
    sb.append("\n")

    for (p in partidos) {
      val fila = listOf<Any>(
          p.fecha, p.equipo1, p.equipo2, p.resultado, p.duracion,
          p.tipoPartido, p.ptsE1, p.ptsE2, p.juegosE1, p.juegosE2,
          p.breaksE1, p.breaksE2, p.oroE1, p.oroE2,
          p.setsE1, p.setsE2,
          p.saquesGanadosE1, p.saquesPerdidosE1,
          p.saquesGanadosE2, p.saquesPerdidosE2
      )
      // Every value, numeric or not, goes through toString and csvCelda, so team names containing
      // commas stay inside one cell.
      val linea = fila.joinToString(",") { v -> csvCelda(v.toString()) }
      sb.append(linea)
      sb.append("\n")
    }

    val nombreArchivo = "Historial_Padel_${System.currentTimeMillis()}.csv"
    val textoCsv = sb.toString()

    try {
      // Scoped storage starts at Q, so older versions write a plain File while newer ones insert a
      // MediaStore Downloads row.
      if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.Q) {
          // getExternalFilesDir is the app-specific external directory, which needs no storage
          // permission.
          val carpetaDescargas = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
          val archivo = File(carpetaDescargas, nombreArchivo)
          archivo.writeText(textoCsv)
          onFinish("CSV guardado en carpeta Descargas")
      } else {
          val cv = ContentValues().apply {
              put(MediaStore.MediaColumns.DISPLAY_NAME, nombreArchivo)
              put(MediaStore.MediaColumns.MIME_TYPE, "text/csv")
              // RELATIVE_PATH places the file in a PadelScore subfolder under the public Downloads
              // collection.
              put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + "/PadelScore")
          }
          val uri = context.contentResolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, cv)
          if (uri != null) {
              // If openOutputStream returns null, the safe call skips the write without throwing.
              context.contentResolver.openOutputStream(uri)?.use { out ->
                  out.write(textoCsv.toByteArray(Charsets.UTF_8))
              }
              onFinish("CSV guardado en Descargas/PadelScore")
          } else {
              onFinish("Error al guardar CSV")
          }
      }
  } catch (e: Exception) {
      Log.e("CSV", "Error exportando historial", e)
      onFinish("Error al exportar CSV")
  }
}

// Genera la imagen-resumen del partido con Canvas (1080px de ancho).
private fun generarImagenResumen(p: PartidoGuardado): Bitmap {
    // Width is fixed at 1080 px; the height is computed below from the number of rows and whether
    // the chart is drawn.
    val ancho = 1080
    val margen = 48
    val colFondo = Color.parseColor("#003566")
    val colTarjeta = Color.parseColor("#1B263B")
    val colCyan = Color.parseColor("#00D4FF")
    val colOro = Color.parseColor("#FFD700")
    val colAmarillo = Color.parseColor("#FFD700")
    val colBlanco = Color.WHITE

    // Filas de stats
    val filas = mutableListOf<Fila>()
    filas.add(Fila(p.ptsE1.toString(), "PUNTOS TOTALES", p.ptsE2.toString()))
    filas.add(Fila(p.saquesGanadosE1.toString(), "SAQUES GANADOS", p.saquesGanadosE2.toString()))
    filas.add(Fila(p.breaksE1.toString(), "ROTURAS DE SAQUE", p.breaksE2.toString()))
    // The decisive-points row is only added for match types other than "CLÁSICO", so there are
    // four or five rows.
    if (p.tipoPartido != "CLÁSICO") {
        filas.add(Fila(p.oroE1.toString(), "PUNTOS DECISIVOS", p.oroE2.toString(), oro = true))
    }
    filas.add(Fila(p.setsE1.toString(), "SETS GANADOS", p.setsE2.toString()))

    // Datos del gráfico
    val secuencia = ganadoresPorPunto(p)
    // At least two points are required; with fewer, the chart block and its 300 px are both
    // skipped.
    val tieneChart = secuencia.size >= 2

    // Alturas
    val hCabecera = 190
    val hResultado = 60
    val hFilaTop = 70
    val hFila = 76
    val hDuracion = 64
    val hChart = if (tieneChart) 300 else 0
    val hFinal = 40
    // Example with five rows and a chart: 96 + 190 + 60 + 70 + 5·76 + 64 + 300 + 40 = 1200 px
    // tall.
    val alto = margen * 2 + hCabecera + hResultado + hFilaTop + filas.size * hFila + hDuracion + hChart + hFinal

    val bmp = Bitmap.createBitmap(ancho, alto, Bitmap.Config.ARGB_8888)
    val lienzo = Canvas(bmp)
    lienzo.drawColor(colFondo)
    // A single Paint is reused for every element, so each block must set its own colour, size,
    // boldness and alignment before drawing.
    val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    var y = margen.toFloat()

    // Cabecera
    paint.color = colBlanco
    paint.textSize = 40f
    paint.isFakeBoldText = true
    // CENTER alignment stays in effect for every text drawn until the chart section switches to
    // LEFT.
    paint.textAlign = Paint.Align.CENTER
    lienzo.drawText("RESUMEN DEL PARTIDO", ancho / 2f, y + 40f, paint)
    y += 70f

    // Resultado
    paint.color = colCyan
    paint.textSize = 32f
    lienzo.drawText(p.resultado, ancho / 2f, y + 32f, paint)
    // The y cursor advances by hand after each block; drawText takes y as the baseline, hence the
    // added offsets.
    y += hResultado + 30f

    // Fila top nombres
    val xIzq = margen.toFloat()
    val xCentro = ancho / 2f
    val xDer = (ancho - margen).toFloat()
    paint.textAlign = Paint.Align.CENTER
    paint.textSize = 22f
    // The inner width is 1080 − 96 = 984, giving 246 px side cells and a 492 px centre cell that
    // together fill the width between the margins.
    val anchoLado = (ancho - margen * 2) * 0.25f
    val anchoCentro = (ancho - margen * 2) * 0.50f
    paint.color = colCyan
    lienzo.drawRect(xIzq, y, xIzq + anchoLado, y + hFilaTop, paint)
    lienzo.drawRect(xDer - anchoLado, y, xDer, y + hFilaTop, paint)
    paint.color = colFondo
    // Names are uppercased and cut to 14 characters to fit the 246 px cell; hFilaTop / 2 is
    // integer division (35).
    lienzo.drawText(p.equipo1.uppercase().take(14), xIzq + anchoLado / 2f, y + hFilaTop / 2 + 8f, paint)
    lienzo.drawText(p.equipo2.uppercase().take(14), xDer - anchoLado / 2f, y + hFilaTop / 2 + 8f, paint)
    y += hFilaTop

    // Filas de stats
    for (fila in filas) {
        // Gold side cells mark the decisive-points row; all other rows use cyan.
        val colLado = if (fila.oro) colAmarillo else colCyan
        paint.color = colLado
        lienzo.drawRect(xIzq, y, xIzq + anchoLado, y + hFila, paint)
        lienzo.drawRect(xDer - anchoLado, y, xDer, y + hFila, paint)
        paint.color = colTarjeta
        lienzo.drawRect(xIzq + anchoLado, y, xIzq + anchoLado + anchoCentro, y + hFila, paint)
        paint.color = colFondo
        paint.textSize = 30f
        lienzo.drawText(fila.v1, xIzq + anchoLado / 2f, y + hFila / 2 + 10f, paint)
        lienzo.drawText(fila.v2, xDer - anchoLado / 2f, y + hFila / 2 + 10f, paint)
        paint.color = colBlanco
        paint.textSize = 20f
        lienzo.drawText(fila.titulo, xCentro, y + hFila / 2 + 7f, paint)
        y += hFila
    }

    // Duración
    paint.color = colTarjeta
    lienzo.drawRect(xIzq, y, xDer, y + hDuracion, paint)
    paint.color = colCyan
    paint.textSize = 24f
    lienzo.drawText(p.duracion, xCentro, y + hDuracion / 2 + 9f, paint)
    y += hDuracion + 24f

    // Gráfico de evolución
    if (tieneChart) {
        // Cabecera del gráfico
        paint.textAlign = Paint.Align.LEFT
        paint.color = colBlanco
        paint.textSize = 22f
        paint.isFakeBoldText = true
        lienzo.drawText("EVOLUCIÓN DEL PARTIDO", xIzq, y + 20f, paint)
        y += 44f

        // Leyenda
        paint.textSize = 18f
        paint.isFakeBoldText = false
        paint.color = colCyan
        lienzo.drawCircle(xIzq + 8f, y + 6f, 8f, paint)
        paint.color = colBlanco
        lienzo.drawText(p.equipo1, xIzq + 24f, y + 12f, paint)
        // The second legend dot is placed after the measured width of the first team name plus a
        // 32 px gap, so long names do not overlap.
        val offsetLeyenda = xIzq + 24f + paint.measureText(p.equipo1) + 32f
        paint.color = colOro
        lienzo.drawCircle(offsetLeyenda, y + 6f, 8f, paint)
        paint.color = colBlanco
        lienzo.drawText(p.equipo2, offsetLeyenda + 16f, y + 12f, paint)
        y += 34f

        // Caja del gráfico
        val chartTop = y
        // The 44 + 34 px used by the title and legend are taken from hChart, so the box is 222 px
        // high and the image height stays correct.
        val chartH = hChart - 78f
        paint.color = colTarjeta
        lienzo.drawRect(xIzq, chartTop, xDer, chartTop + chartH, paint)

        // Curva
        var acum1 = 0; var acum2 = 0
        val v1Pts = ArrayList<Int>(secuencia.size + 1); val v2Pts = ArrayList<Int>(secuencia.size + 1)
        v1Pts.add(0); v2Pts.add(0)
        // A value of 1 scores for team 1 and any other value scores for team 2; each list starts
        // at 0, so it has one more entry than the sequence.
        for (g in secuencia) { if (g == 1) acum1++ else acum2++; v1Pts.add(acum1); v2Pts.add(acum2) }
        // The floor of 1 keeps the vertical scale from dividing by zero; both curves share the
        // scale so they can be compared.
        val maxVal = maxOf(acum1, acum2, 1)
        // Because the sequence has at least two entries here, n is at least 3 and n − 1 is never
        // zero in px.
        val n = v1Pts.size
        val padX = 16f; val padY = 16f
        val chartW = (xDer - xIzq - padX * 2); val chartHi = chartH - padY * 2

        fun px(i: Int, v: Int): Pair<Float, Float> {
            // Example with sequence [1, 2, 1]: n = 4, so x steps by chartW / 3, and team 1's value
            // 2 equals maxVal, reaching the top of the inner box.
            val px2 = xIzq + padX + (i * chartW / (n - 1))
            val py2 = chartTop + padY + chartHi - (v * chartHi / maxVal)
            return px2 to py2
        }
        paint.strokeWidth = 5f
        paint.strokeCap = Paint.Cap.ROUND
        // Each curve is drawn as n − 1 segments between consecutive cumulative values.
        for (i in 0 until n - 1) {
            val (x1, y1) = px(i, v1Pts[i]); val (x2, y2) = px(i + 1, v1Pts[i + 1])
            paint.color = colCyan; lienzo.drawLine(x1, y1, x2, y2, paint)
            val (x3, y3) = px(i, v2Pts[i]); val (x4, y4) = px(i + 1, v2Pts[i + 1])
            paint.color = colOro; lienzo.drawLine(x3, y3, x4, y4, paint)
        }
    }

    return bmp
}

// Comparte la imagen-resumen guardada en MediaStore; si no se puede, comparte solo el texto.
fun compartirResumenPartido(context: Context, p: PartidoGuardado, texto: String) {
    // Any exception while drawing or saving is logged and falls through to the text-only share
    // below.
    try {
        val bmp = generarImagenResumen(p)
        val cv = ContentValues().apply {
            put(MediaStore.Images.Media.TITLE, "Estadisticas Padel")
            put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
        }
        // Each call inserts a new image row into the shared gallery collection.
        val uri = context.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cv)
        if (uri != null) {
            context.contentResolver.openOutputStream(uri)?.use { out ->
                bmp.compress(Bitmap.CompressFormat.JPEG, 95, out)
            }
            // The read-URI grant lets the receiving app open the content URI; the caption travels
            // in EXTRA_TEXT.
            val shareIntent = Intent(Intent.ACTION_SEND).apply {
                type = "image/jpeg"
                putExtra(Intent.EXTRA_STREAM, uri)
                putExtra(Intent.EXTRA_TEXT, texto)
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            context.startActivity(Intent.createChooser(shareIntent, "Compartir Estadísticas"))
            // Returning here skips the text fallback; it is reached only when the insert fails or
            // an exception is thrown.
            return
        }
    } catch (e: Exception) {
        Log.e("CompartirResumen", "Error generando imagen de resumen", e)
    }
    val textIntent = Intent(Intent.ACTION_SEND).apply { type = "text/plain"; putExtra(Intent.EXTRA_TEXT, texto) }
    context.startActivity(Intent.createChooser(textIntent, "Compartir Estadísticas"))
}

// Envía el PDF al servidor -> devuelve (éxito, URL del reporte web o mensaje de error).
fun enviarReporteAWeb(context: Context, pdf: File): Pair<Boolean, String> {
    // Both values must be non-blank; otherwise the function returns without any network call.
    val slug = ProManager.getRoomSlug(context)
    val token = ProManager.getToken(context)
    if (slug.isNullOrBlank() || token.isNullOrBlank()) return Pair(false, "No hay una licencia PRO activa en este dispositivo.")
    // execute() is a blocking call, so this function must run off the main thread; Android rejects
    // network I/O there.
    return try {
        val body = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("file", pdf.name, pdf.asRequestBody("application/pdf".toMediaType()))
            .addFormDataPart("room_slug", slug)
            .addFormDataPart("token", token)
            .addFormDataPart("device_id", ProManager.getDeviceId(context))
            .build()
        val client = OkHttpClient.Builder()
            .connectTimeout(20, TimeUnit.SECONDS)
            .writeTimeout(60, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS)
            .build()
        // A system property can override the base server address; the endpoint path is appended to
        // it.
        val request = Request.Builder()
            .url((System.getProperty("padelscore.servidor") ?: "https://live.marcador-app.example") + "/reporte/api/reporte")
            .post(body)
            .build()
        client.newCall(request).execute().use { r ->
            val bodyStr = r.body?.string()
            // The non-local return exits through use, which still closes the response.
            if (bodyStr.isNullOrBlank()) return Pair(false, "El servidor no devolvió respuesta (${r.code}).")
            // A body that is not JSON throws here and ends in the catch, which reports it as a
            // connection error.
            val json = JSONObject(bodyStr)
            if (r.isSuccessful && json.optBoolean("ok", false)) {
                Pair(true, json.optString("url", "https://live.marcador-app.example/reporte/"))
            } else {
                // Error text precedence: the "mensaje" field, then "error", then a generic message
                // with the HTTP code.
                Pair(false, json.optString("mensaje", json.optString("error", "Error del servidor (${r.code}).")))
            }
        }
    } catch (e: Exception) {
        Log.e("Reporte", "Error enviando reporte", e)
        Pair(false, "Sin conexión con el servidor.")
    }
}

// --- TEXTO PARA COMPARTIR ---
fun construirTextoCompartir(p: PartidoGuardado): String {
    val textoCompartir = StringBuilder()
    textoCompartir.appendLine("🎾 ¡Partidazo de Pádel!")
    textoCompartir.appendLine("🏆 ${p.equipo1.uppercase()} vs ${p.equipo2.uppercase()}")
    textoCompartir.appendLine("Resultado: ${p.resultado}")
    textoCompartir.appendLine("⏱️ Duración: ${p.duracion}")
    textoCompartir.appendLine()
    textoCompartir.appendLine("📊 ESTADÍSTICAS:")
    textoCompartir.appendLine("Puntos Totales: ${p.ptsE1} - ${p.ptsE2}")
    textoCompartir.appendLine("Juegos Ganados: ${p.juegosE1} - ${p.juegosE2}")
    textoCompartir.appendLine("Saques Ganados: ${p.saquesGanadosE1} - ${p.saquesGanadosE2}")
    textoCompartir.appendLine("Breaks Logrados: ${p.breaksE1} - ${p.breaksE2}")
    if (p.tipoPartido != "CLÁSICO") textoCompartir.appendLine("Puntos Decisivos: ${p.oroE1} - ${p.oroE2}")
    // append rather than appendLine, so the text has no trailing newline.
    textoCompartir.append("Sets Ganados: ${p.setsE1} - ${p.setsE2}")
    return textoCompartir.toString()
}

// --- LÓGICA PARA EXPORTAR PDF ---
fun descargarReportePdf(context: Context, p: PartidoGuardado, guardarEn: File? = null, onFinish: (String) -> Unit) {
    val pdfDocument = PdfDocument()
    val paint = Paint()
    var yPosition = 50f
    val margin = 50f
    var pageNumber = 1
    // 595 × 842 is A4 in PostScript points; every page uses the same size and a running page
    // number.
    var pageInfo = PdfDocument.PageInfo.Builder(595, 842, pageNumber).create()
    var page = pdfDocument.startPage(pageInfo)
    var canvas = page.canvas

    // Once the cursor passes 780, this finishes the current page and starts a fresh one at y = 50;
    // it is called before blocks and list lines, not before every line.
    fun checkPage() { if (yPosition > 780f) { pdfDocument.finishPage(page); pageNumber++; pageInfo = PdfDocument.PageInfo.Builder(595, 842, pageNumber).create(); page = pdfDocument.startPage(pageInfo); canvas = page.canvas; yPosition = 50f } }

    paint.textSize = 20f; paint.isFakeBoldText = true; canvas.drawText("REPORTE OFICIAL DEL PARTIDO", margin, yPosition, paint); yPosition += 30f
    paint.textSize = 16f; canvas.drawText("${p.equipo1.uppercase()} VS ${p.equipo2.uppercase()}", margin, yPosition, paint); yPosition += 40f
    paint.textSize = 14f; paint.isFakeBoldText = false
    canvas.drawText("Fecha: ${p.fecha}  |  Tipo: ${p.tipoPartido}  |  Duración: ${p.duracion}", margin, yPosition, paint); yPosition += 28f
    canvas.drawText("Resultado Final: ${p.resultado}", margin, yPosition, paint); yPosition += 36f

    // checkPage does not run between the two metric lines, so they always stay on the same page as
    // this heading.
    paint.isFakeBoldText = true; checkPage(); canvas.drawText("MÉTRICAS PRINCIPALES", margin, yPosition, paint); yPosition += 20f
    paint.isFakeBoldText = false
    canvas.drawText("Puntos Totales: ${p.ptsE1} - ${p.ptsE2} | Breaks Logrados: ${p.breaksE1} - ${p.breaksE2}", margin, yPosition, paint); yPosition += 20f
    canvas.drawText("Saques Ganados: ${p.saquesGanadosE1} - ${p.saquesGanadosE2} | Saques Perdidos: ${p.saquesPerdidosE1} - ${p.saquesPerdidosE2}", margin, yPosition, paint); yPosition += 40f

    // --- Gráfico de evolución del partido ---
    val secuencia = ganadoresPorPunto(p)
    if (secuencia.size >= 2) {
        // The chart box runs from x = 50 to 545, leaving a 50 pt right margin on the 595 pt page.
        val chartHeight = 150f; val chartWidth = (545f - margin)
        // Verificar que queda espacio suficiente; si no, nueva página
        if (yPosition + 210f > 780f) {
            pdfDocument.finishPage(page)
            pageNumber++
            pageInfo = PdfDocument.PageInfo.Builder(595, 842, pageNumber).create()
            page = pdfDocument.startPage(pageInfo)
            canvas = page.canvas
            yPosition = 50f
        }
        // Título
        paint.isFakeBoldText = true; paint.textSize = 14f; paint.color = Color.BLACK
        canvas.drawText("EVOLUCIÓN DEL PARTIDO", margin, yPosition, paint)
        yPosition += 20f
        // Leyenda
        paint.isFakeBoldText = false; paint.textSize = 10f
        val colE1 = Color.parseColor("#0088AA")
        val colE2 = Color.parseColor("#B8860B")   // dorado legible sobre fondo claro
        paint.color = colE1
        canvas.drawCircle(margin + 4f, yPosition - 3f, 4f, paint)
        paint.color = Color.BLACK
        canvas.drawText(p.equipo1, margin + 14f, yPosition, paint)
        val offsetLeyenda = margin + 14f + paint.measureText(p.equipo1) + 20f
        paint.color = colE2
        canvas.drawCircle(offsetLeyenda, yPosition - 3f, 4f, paint)
        paint.color = Color.BLACK
        canvas.drawText(p.equipo2, offsetLeyenda + 10f, yPosition, paint)
        yPosition += 14f

        // Caja del gráfico
        val chartTop = yPosition
        paint.color = Color.parseColor("#EFEFEF")
        canvas.drawRect(margin, chartTop, margin + chartWidth, chartTop + chartHeight, paint)

        // Curva acumulada
        var acum1 = 0; var acum2 = 0
        val v1Pts = ArrayList<Int>(secuencia.size + 1)
        val v2Pts = ArrayList<Int>(secuencia.size + 1)
        v1Pts.add(0); v2Pts.add(0)
        // The cumulative curve and axis scaling match the summary image, with smaller padding and
        // stroke.
        for (g in secuencia) { if (g == 1) acum1++ else acum2++; v1Pts.add(acum1); v2Pts.add(acum2) }
        val maxVal = maxOf(acum1, acum2, 1)
        val n = v1Pts.size
        val padX = 8f; val padY = 8f
        val cW = chartWidth - padX * 2; val cH = chartHeight - padY * 2

        fun px(i: Int, v: Int): Pair<Float, Float> {
            val x = margin + padX + (i * cW / (n - 1))
            val y = chartTop + padY + cH - (v * cH / maxVal)
            return x to y
        }
        paint.strokeWidth = 2.5f
        for (i in 0 until n - 1) {
            val (x1, y1) = px(i, v1Pts[i]); val (x2, y2) = px(i + 1, v1Pts[i + 1])
            paint.color = colE1; canvas.drawLine(x1, y1, x2, y2, paint)
            val (x3, y3) = px(i, v2Pts[i]); val (x4, y4) = px(i + 1, v2Pts[i + 1])
            paint.color = colE2; canvas.drawLine(x3, y3, x4, y4, paint)
        }
        paint.color = Color.BLACK
        yPosition = chartTop + chartHeight + 24f
    }

    paint.isFakeBoldText = true; paint.textSize = 16f

    // --- DURACIONES DETALLADAS (Con ajuste de línea en PDF) ---
    paint.isFakeBoldText = false
    // Both fields hold JSON arrays of longs formatted by formatearTiempo; an empty array omits its
    // line, and two empty arrays skip the section.
    val dSets = JSONArray(p.duracionSetsJson)
    val dJuegos = JSONArray(p.duracionesJuegosJson)
    if (dSets.length() > 0 || dJuegos.length() > 0) {
        checkPage()
        canvas.drawText("DURACIONES:", margin, yPosition, paint); yPosition += 22f
        paint.isFakeBoldText = false; paint.textSize = 12f

        if (dSets.length() > 0) {
            val sb = StringBuilder()
            for (i in 0 until dSets.length()) {
                val t = dSets.getLong(i)
                if (sb.isNotEmpty()) sb.append(" | ")
                sb.append("Set ${i + 1}: ${formatearTiempo(t)}")
            }
            canvas.drawText(sb.toString(), margin, yPosition, paint); yPosition += 18f
        }

        if (dJuegos.length() > 0) {
            val sb = StringBuilder()
            var cont = 0
            // Game durations wrap five per line; for example, seven games give "J1…J5" and then
            // "J6, J7".
            for (i in 0 until dJuegos.length()) {
                val t = dJuegos.getLong(i)
                if (sb.isNotEmpty()) sb.append(", ")
                sb.append("J${i + 1}: ${formatearTiempo(t)}")
                cont++
                if (cont == 5) {
                    checkPage()
                    canvas.drawText(sb.toString(), margin, yPosition, paint); yPosition += 18f
                    sb.clear(); cont = 0
                }
            }
            if (sb.isNotEmpty()) {
                checkPage()
                canvas.drawText(sb.toString(), margin, yPosition, paint); yPosition += 18f
            }
        }
        yPosition += 20f
    }

    // Each history entry is drawn as its own line, with a page check before each one.
    paint.isFakeBoldText = true; paint.textSize = 16f; checkPage(); canvas.drawText("EVOLUCIÓN PUNTO A PUNTO:", margin, yPosition, paint); yPosition += 30f
    paint.isFakeBoldText = false; paint.textSize = 12f
    val historial = JSONArray(p.historialPuntosJson)
    // An empty history prints a single placeholder line instead.
    if (historial.length() == 0) canvas.drawText("No hay registro de puntos.", margin, yPosition, paint)
    else { for (i in 0 until historial.length()) { checkPage(); canvas.drawText(historial.getString(i), margin, yPosition, paint); yPosition += 20f } }

    pdfDocument.finishPage(page)
    val fileName = "Reporte_Padel_${System.currentTimeMillis()}.pdf"
    // The last page is finished before writeTo, and finally closes the PdfDocument on every save
    // path.
    try {
        // An explicit target file takes precedence over the public locations, and success is
        // reported as the plain string "OK".
        if (guardarEn != null) {
            java.io.FileOutputStream(guardarEn).use { pdfDocument.writeTo(it) }
            onFinish("OK")
        } else if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.Q) {
            val path = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
            val file = File(path, fileName)
            java.io.FileOutputStream(file).use { pdfDocument.writeTo(it) }
            onFinish("PDF guardado en carpeta Descargas")
        } else {
            val cv = ContentValues().apply { put(MediaStore.MediaColumns.DISPLAY_NAME, fileName); put(MediaStore.MediaColumns.MIME_TYPE, "application/pdf"); put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + "/PadelScore") }
            val uri = context.contentResolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, cv)
            if (uri != null) { context.contentResolver.openOutputStream(uri)?.use { out -> pdfDocument.writeTo(out) }; onFinish("PDF guardado en Descargas/PadelScore") } else onFinish("Error al guardar PDF")
        }
    } catch (e: Exception) { Log.e("PDF", "Error", e); onFinish("Error al exportar PDF") } finally { pdfDocument.close() }
}
