/*
 * Runs live scoring. It picks which screen to show from the match state in MarcadorViewModel. It
 * turns counter-style trigger inputs into point, undo and clip actions, and it drives the optional
 * camera, video and voice recognizer. Every input goes through anotar or deshacer, which read the
 * latest state from the view model, push it with addHistorial before sumarPunto, and pass a
 * finished match to terminar, which stores it and marks it ended. An unfinished match is saved on
 * ON_STOP and reloaded on first composition. Clips record into the cache directory; a highlight
 * stops the current clip, offers it for saving and starts the next one.
 */
package es.lorbezo.padelscorepro

import android.Manifest
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioManager
import android.media.MediaPlayer
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import android.util.Log
import android.widget.Toast
import androidx.camera.video.FileOutputOptions
import androidx.camera.video.Recorder
import androidx.camera.video.Recording
import androidx.camera.video.VideoCapture
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.viewmodel.compose.viewModel
import es.lorbezo.padelscorepro.camera.CameraIA
import es.lorbezo.padelscorepro.data.EstadoPartido
import es.lorbezo.padelscorepro.data.HistorialManager
import es.lorbezo.padelscorepro.data.PartidoEnCursoManager
import es.lorbezo.padelscorepro.data.PartidoGuardado
import es.lorbezo.padelscorepro.data.equipoAlSaque
import es.lorbezo.padelscorepro.data.jugadorAlSaque
import es.lorbezo.padelscorepro.data.partidoGuardado
import es.lorbezo.padelscorepro.data.sumarPunto
import es.lorbezo.padelscorepro.data.textoMarcador
import es.lorbezo.padelscorepro.pozo.PozoScreen
import es.lorbezo.padelscorepro.pro.ActivarProScreen
import es.lorbezo.padelscorepro.pro.ProManager
import es.lorbezo.padelscorepro.reporting.compartirResumenPartido
import es.lorbezo.padelscorepro.reporting.construirTextoCompartir
import es.lorbezo.padelscorepro.ui.components.AjustesDialog
import es.lorbezo.padelscorepro.ui.components.BotonIcono
import es.lorbezo.padelscorepro.ui.components.BotonPrincipal
import es.lorbezo.padelscorepro.ui.components.BotonSecundario
import es.lorbezo.padelscorepro.ui.components.FilaEstadistica
import es.lorbezo.padelscorepro.ui.components.ResumenPartidoView
import es.lorbezo.padelscorepro.ui.components.obtenerTextoPuntosUI
import es.lorbezo.padelscorepro.ui.theme.SportyColors
import es.lorbezo.padelscorepro.ui.theme.barlowCondensed
import es.lorbezo.padelscorepro.viewmodel.MarcadorViewModel
import kotlinx.coroutines.launch
import java.io.File
import kotlin.jvm.internal.Ref

/** Reproduce un sonido corto: el elegido por el usuario o, si no hay, el recurso dado. */
internal fun sonar(context: Context, uri: Uri?, res: Int?) {
    // A chosen uri wins over res. If both are null nothing plays. Each player releases itself on
    // completion, so repeated calls don't pile up players. Any exception from create or start is
    // only logged.
    try {
        // MediaPlayer.create returns null when the source can't be prepared, which is why the
        // calls below use safe calls.
        val mp = if (uri != null) MediaPlayer.create(context, uri) else res?.let { MediaPlayer.create(context, it) }
        mp?.setOnCompletionListener { it.release() }
        mp?.start()
    } catch (e: Exception) { Log.e("PadelScore", "No se pudo reproducir el sonido", e) }
}

/** Copia el clip a la galería (Movies) y borra el temporal. */
private fun guardarEnGaleria(context: Context, f: File) {
    val cv = ContentValues().apply {
        put(MediaStore.Video.Media.DISPLAY_NAME, f.name)
        put(MediaStore.Video.Media.MIME_TYPE, "video/mp4")
    }
    // insert returns null on failure. In that case nothing is copied, but the cache file is still
    // deleted and the toast reports the failure.
    val uri = context.contentResolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, cv)
    // Streams the whole cache file into the new gallery entry. use closes both streams even if the
    // copy throws.
    if (uri != null) context.contentResolver.openOutputStream(uri)?.use { out -> f.inputStream().use { it.copyTo(out) } }
    f.delete()
    Toast.makeText(context, if (uri != null) "Clip guardado en la galería" else "No se pudo guardar el clip", Toast.LENGTH_SHORT).show()
}

/**
 * The boton* callbacks go to buttons, camera gestures and the voice listener. The trigger*
 * counters are what actually score here: each increase is replayed as that many actions.
 */
@Composable
fun MarcadorPadelApp(
    onSpeak: (String) -> Unit,
    isSpeaking: () -> Boolean,
    triggerPuntoA: Int,
    triggerPuntoB: Int,
    triggerDeshacer: Int,
    triggerHighlight: Int,
    vibrarFeedback: () -> Unit,
    botonPuntoA: () -> Unit,
    botonPuntoB: () -> Unit,
    botonDeshacer: () -> Unit,
    botonHighlight: () -> Unit
) {
    val context = LocalContext.current
    // viewModel() keeps the same instance across recompositions, so the state and undo history
    // live outside this composable.
    val vm: MarcadorViewModel = viewModel()
    // Al arrancar se recupera el partido que quedó a medias (no el asistente).
    remember {
        // remember with no keys runs this once. A saved match is restored only while the view
        // model is still in setup, and only if that match was mid-play (neither configuring nor
        // finished), so a running match is never overwritten.
        if (vm.estado.value.configurando) PartidoEnCursoManager.cargar(context)
            ?.takeIf { !it.configurando && !it.partidoTerminado }?.let { vm.updateEstado(it) }
    }
    val estado by vm.estado.collectAsState()
    // estadoRef is rewritten on every recomposition. Long-lived callbacks and effects (voice
    // listener, warm-up end, pozo exit) read the current state through it instead of the value
    // they captured.
    val estadoRef = remember { mutableStateOf(estado) }
    estadoRef.value = estado
    var resumen by remember { mutableStateOf<PartidoGuardado?>(null) }
    // Read once, then refreshed only when the Pro screen reports activation.
    var esPro by remember { mutableStateOf(ProManager.isPro(context)) }
    var mostrandoPro by remember { mutableStateOf(false) }
    var mostrarAjustes by remember { mutableStateOf(false) }
    // Lo que el pozo pide: (jugando, cámara, voz)
    var pozoControles by remember { mutableStateOf(Triple(false, false, false)) }
    // Used for the clip-cleanup coroutine; its jobs are cancelled when this composable leaves
    // composition.
    val scope = rememberCoroutineScope()

    val lifecycleOwner = LocalLifecycleOwner.current
    // On ON_STOP the running match is saved from vm.estado directly. Matches in setup or already
    // finished are not saved. OnDisposeObservador receives the owner and observer for the dispose
    // step.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            val e = vm.estado.value
            if (event == Lifecycle.Event.ON_STOP && !e.configurando && !e.partidoTerminado) PartidoEnCursoManager.guardar(context, e)
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        OnDisposeObservador(lifecycleOwner, observer)
    }

    // Order matters. The match is written to history and the in-progress save is cleared before
    // the state is flagged finished, so a later relaunch finds nothing to restore. resumen keeps
    // the stored record so the summary shows exactly what was saved.
    fun terminar(e: EstadoPartido) {
        val p = partidoGuardado(e)
        HistorialManager.guardarPartido(context, p)
        PartidoEnCursoManager.borrar(context)
        resumen = p
        vm.updateEstado(e.copy(partidoTerminado = true))
        sonar(context, e.sfxFinPartidoUri, R.raw.ovacion)
        // The winner is decided by sets alone. Equal sets, which can happen when the match is
        // ended from settings, give no name. Example: sets1=2 and sets2=1 give nombreEquipo1.
        val ganador = if (e.sets1 != e.sets2) (if (e.sets1 > e.sets2) e.nombreEquipo1 else e.nombreEquipo2) else null
        onSpeak(if (ganador != null) "Partido terminado. Gana $ganador" else "Partido terminado")
    }

    // Ignored outside live play. The pre-point state is pushed first so deshacer can restore it.
    // The custom point sound plays only when one was picked. A match-ending point skips the score
    // announcement, because terminar plays the end sound and speaks the result.
    fun anotar(equipo: Int) {
        val e = vm.estado.value
        if (e.configurando || e.partidoTerminado) return
        vm.addHistorial(e)
        val n = sumarPunto(e, equipo)
        vm.updateEstado(n)
        vibrarFeedback()
        if (n.partidoTerminado) terminar(n) else {
            onSpeak(textoMarcador(n))
            if (n.sfxPuntoUri != null) sonar(context, n.sfxPuntoUri, null)
        }
    }

    // undoLast yields the restored state, or null when there is nothing to undo. Null produces no
    // speech and no vibration. Undo is refused once the match has finished.
    fun deshacer() {
        val e = vm.estado.value
        if (e.configurando || e.partidoTerminado) return
        vm.undoLast()?.let { onSpeak("Rectificado. " + textoMarcador(it)); vibrarFeedback() }
    }

    // ── Vídeo: un clip por tramo; un highlight cierra el actual y ofrece guardarlo ──
    var videoCapture by remember { mutableStateOf<VideoCapture<Recorder>?>(null) }
    // Pairs the active Recording with its file. null means not recording, which also hides the
    // Clip button.
    val grabacion = remember { mutableStateOf<Pair<Recording, File>?>(null) }
    val ventanaHighlightAbierta = remember { mutableStateOf(false) }
    val videoParaGuardar = remember { mutableStateOf<File?>(null) }

    // Each clip gets a cache file named by the current millis. Audio is included only if
    // RECORD_AUDIO is already granted; no permission is requested here. The recording event
    // listener ignores all events.
    fun iniciarClip(vc: VideoCapture<Recorder>) {
        try {
            val f = File(context.cacheDir, "clip_${System.currentTimeMillis()}.mp4")
            val audio = ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED
            val pendiente = vc.output.prepareRecording(context, FileOutputOptions.Builder(f).build())
            val rec = (if (audio) pendiente.withAudioEnabled() else pendiente).start(ContextCompat.getMainExecutor(context)) { }
            grabacion.value = rec to f
        } catch (e: Exception) { Log.e("PadelScore", "No se pudo iniciar el clip", e) }
    }

    // Does nothing if no clip is recording. It stops the clip, hands its file to the save dialog
    // and starts a new clip at once, so recording continues. limpiarVideoTrasHighlight receives
    // the file and both dialog states.
    fun highlight() {
        val (rec, f) = grabacion.value ?: return
        rec.stop()
        grabacion.value = null
        videoParaGuardar.value = f
        ventanaHighlightAbierta.value = true
        scope.launch { limpiarVideoTrasHighlight(f, ventanaHighlightAbierta, videoParaGuardar) }
        videoCapture?.let { iniciarClip(it) }
    }

    // Starts the first clip once the camera supplies its VideoCapture and video recording is
    // enabled. A new controller restarts this effect.
    LaunchedEffect(videoCapture) { videoCapture?.let { if (estadoRef.value.grabarVideo) iniciarClip(it) } }
    // Stops any recording still running when this composable leaves composition.
    DisposableEffect(Unit) { onDispose { grabacion.value?.first?.stop() } }

    // ── Entradas: cada subida de un contador es una pulsación (pantalla, volumen, mando, gesto o voz) ──
    val vistos = remember { intArrayOf(triggerPuntoA, triggerPuntoB, triggerDeshacer, triggerHighlight) }
    // The difference is replayed in full, so increments merged into one recomposition still all
    // score. Example: vistos[0]=3 and triggerPuntoA=5 give two anotar(1) calls. A decrease gives a
    // negative count, which repeat runs zero times.
    LaunchedEffect(triggerPuntoA) { repeat(triggerPuntoA - vistos[0]) { anotar(1) }; vistos[0] = triggerPuntoA }
    LaunchedEffect(triggerPuntoB) { repeat(triggerPuntoB - vistos[1]) { anotar(2) }; vistos[1] = triggerPuntoB }
    LaunchedEffect(triggerDeshacer) { repeat(triggerDeshacer - vistos[2]) { deshacer() }; vistos[2] = triggerDeshacer }
    // A highlight fires once per change, however large the change.
    LaunchedEffect(triggerHighlight) { if (triggerHighlight != vistos[3]) highlight(); vistos[3] = triggerHighlight }

    // Camera and voice run during live scoring with the match options. Inside the pozo they run
    // only while it reports a game in play, using the pozo's own choices from pozoControles.
    val enMarcador = !estado.configurando && !estado.partidoTerminado
    val enPozo = estado.mostrandoPozo && pozoControles.first
    val camaraActiva = (enMarcador && estado.usarCamara) || (enPozo && pozoControles.second)
    val vozActiva = (enMarcador && estado.usarVoz) || (enPozo && pozoControles.third)

    // ── Voz: un reconocedor que escucha en bucle mientras la opción está activa ──
    val avisoVoz = remember { mutableStateOf("") }
    // Lets the listener and programarEscucha check whether voice is still wanted without being
    // rebuilt.
    val vozActivaRef = rememberUpdatedState(vozActiva)
    // Keyed on vozActiva. Turning voice off disposes everything through SpeechDisposable; turning
    // it on builds a fresh recognizer asking for free-form es-ES speech.
    DisposableEffect(vozActiva) {
        if (!vozActiva) return@DisposableEffect OnDisposeVacio()
        // destruido and handler are shared by the listener, programarEscucha and SpeechDisposable.
        val destruido = Ref.BooleanRef()
        val handler = Handler(Looper.getMainLooper())
        val speechRecognizer = SpeechRecognizer.createSpeechRecognizer(context)
        val speechIntent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
            putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
            putExtra(RecognizerIntent.EXTRA_LANGUAGE, "es-ES")
        }
        // The listener receives the same boton* callbacks as the screen buttons, plus a lambda
        // that speaks the current score read from estadoRef.
        speechRecognizer.setRecognitionListener(ListenerReconocimientoVoz(
            Ref.IntRef(), Ref.BooleanRef(), isSpeaking, avisoVoz, destruido, handler, vozActivaRef,
            speechRecognizer, speechIntent, botonPuntoA, botonPuntoB, botonDeshacer, botonHighlight,
            { onSpeak(textoMarcador(estadoRef.value)) }, estadoRef
        ))
        programarEscucha(destruido, handler, vozActivaRef, speechRecognizer, speechIntent, 0)
        SpeechDisposable(destruido, handler, speechRecognizer)
    }

    // Branch order sets the priority: splash, Pro screen, pozo, history, finished summary,
    // warm-up, draw, wizard, and only otherwise the live scoreboard. So mostrandoPozo hides the
    // scoreboard even during a match.
    Box(Modifier.fillMaxSize().background(SportyColors.BackgroundConfig)) {
        val update: (EstadoPartido) -> Unit = { vm.updateEstado(it) }
        when {
            estado.mostrandoSplash -> Splash { update(estado.copy(mostrandoSplash = false)) }
            mostrandoPro -> ActivarProScreen(
                onActivado = { esPro = ProManager.isPro(context); mostrandoPro = false },
                onVolver = { mostrandoPro = false }
            )
            // The pozo reports its phase. Its controls count only while it is playing and not
            // configuring. On exit the controls are cleared and the latest state is read through
            // estadoRef.
            estado.mostrandoPozo -> PozoScreen(
                hablar = onSpeak, vibrar = vibrarFeedback,
                triggerPuntoA = triggerPuntoA, triggerPuntoB = triggerPuntoB, triggerDeshacer = triggerDeshacer,
                onEstadoCambiado = { jugando, configurando, camara, voz -> pozoControles = Triple(jugando && !configurando, camara, voz) },
                onSalir = { pozoControles = Triple(false, false, false); update(estadoRef.value.copy(mostrandoPozo = false)) }
            )
            estado.mostrandoHistorial -> PantallaHistorial { update(estado.copy(mostrandoHistorial = false)) }
            estado.partidoTerminado -> {
                // When resumen is empty the record is rebuilt from the current state.
                val p = resumen ?: partidoGuardado(estado)
                // Closing returns to a default EstadoPartido with the splash skipped and clears
                // the undo history.
                ResumenPartidoView(
                    p = p,
                    onShare = { compartirResumenPartido(context, p, construirTextoCompartir(p)) },
                    onClose = { resumen = null; vm.clearHistorial(); update(EstadoPartido(mostrandoSplash = false)) },
                    textoCerrar = "NUEVO PARTIDO"
                )
            }
            // All three start times get the same moment. Setting configurando to false here is
            // what enables anotar and the ON_STOP save.
            estado.mostrandoCalentamiento -> Calentamiento(estado, onSpeak) {
                val ahora = System.currentTimeMillis()
                val e = estadoRef.value.copy(
                    mostrandoCalentamiento = false, configurando = false, tiempoInicioPartido = ahora,
                    tiempoInicioSetActual = ahora, tiempoInicioJuegoActual = ahora
                )
                update(e)
                onSpeak("Empieza el partido. Saca ${jugadorAlSaque(e)}")
            }
            // One screen serves both draw modes; Sorteo reads mostrandoSorteoManual to tell them
            // apart.
            estado.mostrandoSorteo || estado.mostrandoSorteoManual -> Sorteo(estado, update)
            estado.configurando -> Asistente(estado, esPro, update, onPro = { mostrandoPro = true })
            else -> Marcador(
                estado, grabacion.value != null, botonPuntoA, botonPuntoB, botonDeshacer, botonHighlight,
                onAjustes = { mostrarAjustes = true }
            )
        }

        // A 72dp camera box sits bottom-right. Video is recorded only during live scoring, never
        // in the pozo.
        if (camaraActiva) Box(Modifier.align(Alignment.BottomEnd).padding(8.dp).size(72.dp)) {
            CameraIA(
                grabarVideo = enMarcador && estado.grabarVideo,
                gestoLocalStr = estado.gestoPuntoLocal, gestoVisitanteStr = estado.gestoPuntoVisitante,
                gestoDeshacerStr = estado.gestoDeshacer, gestoGrabarStr = estado.gestoGrabar,
                onGestureA = botonPuntoA, onGestureB = botonPuntoB,
                onGestureDeshacer = botonDeshacer, onGesturePalm = botonHighlight,
                onVideoControllerReady = { videoCapture = it }
            )
        }
        // The voice notice appears only while voice is active and the notice is non-empty.
        if (vozActiva && avisoVoz.value.isNotEmpty()) Text(
            avisoVoz.value, Modifier.align(Alignment.BottomCenter).fillMaxWidth().background(SportyColors.Raised).padding(12.dp),
            color = SportyColors.Ink, fontSize = 13.sp, textAlign = TextAlign.Center
        )
    }

    // Ending from settings passes the state as it stands, even mid-game. The guard keeps a
    // finished match from being saved twice.
    if (mostrarAjustes) AjustesDialog(
        audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager,
        mostrarFinalizarPartido = true,
        onDismiss = { mostrarAjustes = false },
        onTerminarPartido = { if (!vm.estado.value.partidoTerminado) terminar(vm.estado.value) }
    )

    val clip = videoParaGuardar.value
    // onDismissRequest is empty, so back and outside taps don't close the dialog. Both buttons
    // clear the dialog state before acting on the captured clip file.
    if (ventanaHighlightAbierta.value && clip != null) AlertDialog(
        onDismissRequest = { },
        title = { Text("¡Puntazo grabado!") },
        text = { Text("¿Guardar el clip en la galería? Se descarta solo en 5 segundos.") },
        confirmButton = { TextButton(onClick = {
            ventanaHighlightAbierta.value = false; videoParaGuardar.value = null; guardarEnGaleria(context, clip)
        }) { Text("Guardar") } },
        dismissButton = { TextButton(onClick = {
            ventanaHighlightAbierta.value = false; videoParaGuardar.value = null; clip.delete()
        }) { Text("Descartar") } }
    )
}

/**
 * Stateless view of the live score. Every tap goes to a boton* callback rather than to anotar.
 * Team 1 shows pts1 against pts2 and team 2 the reverse, so obtenerTextoPuntosUI gets that team's
 * own points first in both columns.
 */
@Composable
private fun Marcador(
    e: EstadoPartido,
    grabando: Boolean,
    botonPuntoA: () -> Unit,
    botonPuntoB: () -> Unit,
    botonDeshacer: () -> Unit,
    botonHighlight: () -> Unit,
    onAjustes: () -> Unit
) {
    // Decides which team name gets the ball marker.
    val saca = equipoAlSaque(e)
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                e.tipoPartido + (if (e.esPartidoPersonalizado) " · ${e.juegosParaSet} juegos · ${e.setsParaGanar} sets" else "") +
                    (if (e.enTieBreak) " · TIE-BREAK" else ""),
                Modifier.weight(1f), color = SportyColors.Ink2, fontSize = 13.sp, fontWeight = FontWeight.Bold
            )
            BotonIcono(R.drawable.ic_tune, "Ajustes", onAjustes)
        }
        if (e.historialSets.isNotEmpty()) Text("Sets: " + e.historialSets.joinToString(" / "), color = SportyColors.Ink2, fontSize = 13.sp)
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            listOf(1, 2).forEach { eq ->
                val color = if (eq == 1) SportyColors.TeamA else SportyColors.TeamB
                Column(Modifier.weight(1f).background(SportyColors.Surface).padding(12.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                    Text((if (eq == 1) e.nombreEquipo1 else e.nombreEquipo2) + if (saca == eq) " 🎾" else "",
                        color = color, fontSize = 18.sp, fontWeight = FontWeight.Bold, fontFamily = barlowCondensed)
                    Text(if (eq == 1) "${e.p1} / ${e.p2}" else "${e.p3} / ${e.p4}", color = SportyColors.Ink2, fontSize = 12.sp)
                    Text(
                        if (eq == 1) obtenerTextoPuntosUI(e.pts1, e.pts2, e.enTieBreak, e.tipoPartido)
                        else obtenerTextoPuntosUI(e.pts2, e.pts1, e.enTieBreak, e.tipoPartido),
                        color = SportyColors.Ink, fontSize = 64.sp, fontWeight = FontWeight.ExtraBold, fontFamily = barlowCondensed
                    )
                    Text("Juegos ${if (eq == 1) e.juegos1 else e.juegos2} · Sets ${if (eq == 1) e.sets1 else e.sets2}", color = SportyColors.Ink, fontSize = 14.sp)
                }
            }
        }
        Text("Saca: ${jugadorAlSaque(e)}", color = SportyColors.Ball, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            BotonPrincipal("PUNTO ${e.nombreEquipo1}", botonPuntoA, Modifier.weight(1f))
            BotonPrincipal("PUNTO ${e.nombreEquipo2}", botonPuntoB, Modifier.weight(1f))
        }
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            BotonSecundario("Deshacer", botonDeshacer, Modifier.weight(1f), R.drawable.ic_undo)
            // The Clip button appears only while a recording is in progress.
            if (grabando) BotonSecundario("Clip", botonHighlight, Modifier.weight(1f), R.drawable.ic_videocam)
        }
        FilaEstadistica("${e.puntosTotalesE1}", "PUNTOS", "${e.puntosTotalesE2}")
        FilaEstadistica("${e.breaksE1}", "BREAKS", "${e.breaksE2}")
        // Shows service points won over total. Example: 12 won and 5 lost shows 12/17.
        FilaEstadistica("${e.saquesGanadosE1}/${e.saquesGanadosE1 + e.saquesPerdidosE1}", "PUNTOS CON SAQUE", "${e.saquesGanadosE2}/${e.saquesGanadosE2 + e.saquesPerdidosE2}")
        // The decisive-points row is hidden for CLÁSICO.
        if (e.tipoPartido != "CLÁSICO") FilaEstadistica("${e.puntosOroGanadosE1}", "PUNTOS DECISIVOS", "${e.puntosOroGanadosE2}", isGold = true)
    }
}
