/*
 * Holds the screens around the scoreboard: intro video, a home menu followed by a four-step setup
 * wizard, the serve draw, the five-minute warm-up, and the history of matches and pozos. The
 * wizard, draw and warm-up keep no match state of their own. Each change is a copy of
 * EstadoPartido passed to update, and flags such as configStep, mostrandoSorteo and
 * mostrandoCalentamiento tell the caller which screen comes next. The wizard's last step shuffles
 * players if asked and picks a draw winner. The draw screen fixes ordenSaque, and the warm-up
 * calls onEmpezar when its countdown ends or its button is pressed. History reads and deletes
 * through HistorialManager and PozoHistorialManager.
 */
package es.lorbezo.padelscorepro

import android.Manifest
import android.media.MediaPlayer
import android.net.Uri
import android.widget.Toast
import android.widget.VideoView
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import es.lorbezo.padelscorepro.data.EstadoPartido
import es.lorbezo.padelscorepro.data.HistorialManager
import es.lorbezo.padelscorepro.data.NombresManager
import es.lorbezo.padelscorepro.data.PartidoGuardado
import es.lorbezo.padelscorepro.data.ordenDeSaque
import es.lorbezo.padelscorepro.pozo.FilaRankingPozo
import es.lorbezo.padelscorepro.pozo.PozoGuardado
import es.lorbezo.padelscorepro.pozo.PozoHistorialManager
import es.lorbezo.padelscorepro.reporting.compartirResumenPartido
import es.lorbezo.padelscorepro.reporting.compartirResumenPozo
import es.lorbezo.padelscorepro.reporting.construirTextoCompartir
import es.lorbezo.padelscorepro.reporting.exportarHistorialCsv
import es.lorbezo.padelscorepro.reporting.exportarHistorialPozosCsv
import es.lorbezo.padelscorepro.ui.components.Ayuda
import es.lorbezo.padelscorepro.ui.components.BarraPasos
import es.lorbezo.padelscorepro.ui.components.BotonIcono
import es.lorbezo.padelscorepro.ui.components.BotonPrincipal
import es.lorbezo.padelscorepro.ui.components.BotonSecundario
import es.lorbezo.padelscorepro.ui.components.CampoTextoJugador
import es.lorbezo.padelscorepro.ui.components.EtiquetaGrupo
import es.lorbezo.padelscorepro.ui.components.FilaHistorialPartido
import es.lorbezo.padelscorepro.ui.components.FilaHistorialPozo
import es.lorbezo.padelscorepro.ui.components.GestoDropdown
import es.lorbezo.padelscorepro.ui.components.Marca
import es.lorbezo.padelscorepro.ui.components.OpcionDescrita
import es.lorbezo.padelscorepro.ui.components.PieNavegacion
import es.lorbezo.padelscorepro.ui.components.ResumenPartidoView
import es.lorbezo.padelscorepro.ui.components.SelectorOpcion
import es.lorbezo.padelscorepro.ui.components.TituloPantalla
import es.lorbezo.padelscorepro.ui.theme.SportyColors
import es.lorbezo.padelscorepro.ui.theme.barlowCondensed
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** Vídeo de entrada: sigue al acabar o al tocarlo. */
@Composable
internal fun Splash(onFin: () -> Unit) {
    // The video ends by calling onFin through its completion listener. The empty clickable Box
    // drawn over it also calls onFin on any tap.
    val context = LocalContext.current
    Box(Modifier.fillMaxSize()) {
        AndroidView(
            factory = { ctx ->
                VideoView(ctx).apply {
                    // Plays the bundled intro_video through an android.resource URI built from the
                    // package name.
                    setVideoURI(Uri.parse("android.resource://${context.packageName}/${R.raw.intro_video}"))
                    setOnCompletionListener { onFin() }
                    start()
                }
            },
            modifier = Modifier.fillMaxSize()
        )
        Box(Modifier.fillMaxSize().clickable(onClickLabel = "Continuar", onClick = onFin))
    }
}

@Composable
private fun elegirAudio(alElegir: (Uri) -> Unit) =
    rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri -> if (uri != null) alElegir(uri) }

/** Columna de pantalla con título y pie de navegación. */
@Composable
private fun PantallaPaso(paso: Int, etiqueta: String, titulo: String, textoSiguiente: String, onAtras: () -> Unit, onSiguiente: () -> Unit, contenido: @Composable ColumnScope.() -> Unit) {
    // The scrolling content takes the remaining height, so PieNavegacion stays pinned at the
    // bottom. Step 0 hides the progress bar, and the bar always counts out of 4 steps.
    Column(Modifier.fillMaxSize()) {
        Column(Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(vertical = 16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            if (paso > 0) BarraPasos(paso, 4, etiqueta)
            Column(Modifier.padding(horizontal = 20.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                TituloPantalla(titulo)
                contenido()
            }
        }
        PieNavegacion(textoSiguiente, onAtras, onSiguiente)
    }
}

@Composable
internal fun Asistente(e: EstadoPartido, esPro: Boolean, update: (EstadoPartido) -> Unit, onPro: () -> Unit) {
    val context = LocalContext.current
    // Suggestions reload whenever the step changes, so names saved when leaving step 1 show up on
    // a later visit.
    val sugerencias = remember(e.configStep) { NombresManager.obtenerNombres(context) }
    val sfxPunto = elegirAudio { update(e.copy(sfxPuntoUri = it)) }
    val sfxFin = elegirAudio { update(e.copy(sfxFinPartidoUri = it)) }
    val cancion = elegirAudio { update(e.copy(cancionPersonalizadaUri = it, calentamientoConMusica = true)) }
    // The permission result is ignored; voice is switched on whatever the answer.
    val permisoMicro = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { }
    // atras and siguiente only move configStep by one.
    val atras = { update(e.copy(configStep = e.configStep - 1)) }
    val siguiente = { update(e.copy(configStep = e.configStep + 1)) }
    // Step 0 is the home menu and steps 1 to 3 are wizard pages. Any other value, including values
    // above 4, falls through to the draw page.
    when (e.configStep) {
        0 -> Column(Modifier.fillMaxSize().padding(24.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
            Marca(esPro)
            TituloPantalla("Marcador de pádel", Modifier.padding(top = 32.dp))
            BotonPrincipal("NUEVO PARTIDO", siguiente, Modifier.fillMaxWidth(), iconoInicial = R.drawable.ic_sports_tennis)
            BotonSecundario("POZO", { update(e.copy(mostrandoPozo = true)) }, Modifier.fillMaxWidth(), R.drawable.ic_groups)
            BotonSecundario("HISTORIAL", { update(e.copy(mostrandoHistorial = true)) }, Modifier.fillMaxWidth(), R.drawable.ic_history)
            if (!esPro) BotonSecundario("ACTIVAR PRO", onPro, Modifier.fillMaxWidth(), R.drawable.ic_workspace_premium, SportyColors.Gold)
        }
        1 -> PantallaPaso(1, "Jugadores", "¿Quién juega?", "Siguiente", atras, {
            // The four player names are saved for suggestions before advancing.
            NombresManager.guardarNombres(context, listOf(e.p1, e.p2, e.p3, e.p4))
            siguiente()
        }) {
            EtiquetaGrupo("Equipo A")
            CampoTextoJugador(e.nombreEquipo1, { update(e.copy(nombreEquipo1 = it)) }, "Nombre del equipo A", emptyList())
            CampoTextoJugador(e.p1, { update(e.copy(p1 = it)) }, "Jugador 1", sugerencias)
            CampoTextoJugador(e.p2, { update(e.copy(p2 = it)) }, "Jugador 2", sugerencias)
            EtiquetaGrupo("Equipo B")
            CampoTextoJugador(e.nombreEquipo2, { update(e.copy(nombreEquipo2 = it)) }, "Nombre del equipo B", emptyList())
            CampoTextoJugador(e.p3, { update(e.copy(p3 = it)) }, "Jugador 3", sugerencias)
            CampoTextoJugador(e.p4, { update(e.copy(p4 = it)) }, "Jugador 4", sugerencias)
            EtiquetaGrupo("Parejas")
            // Any value other than NORMAL counts as random, so exactly one of the two options
            // shows as selected.
            OpcionDescrita(R.drawable.ic_groups, "Parejas fijas", "Juegan tal como las has escrito.", e.modoArmadoEquipos == "NORMAL") { update(e.copy(modoArmadoEquipos = "NORMAL")) }
            OpcionDescrita(R.drawable.ic_shuffle, "Parejas al azar", "Se mezclan los cuatro jugadores al sortear.", e.modoArmadoEquipos != "NORMAL") { update(e.copy(modoArmadoEquipos = "ALEATORIO")) }
        }
        2 -> PantallaPaso(2, "Tipo de partido", "Tipo de partido", "Siguiente", atras, siguiente) {
            OpcionDescrita(R.drawable.ic_sports_score, "Clásico", "Ventajas ilimitadas en cada juego.", e.tipoPartido == "CLÁSICO") { update(e.copy(tipoPartido = "CLÁSICO")) }
            OpcionDescrita(R.drawable.ic_bolt, "Punto de oro", "A 40-40 el siguiente punto gana el juego.", e.tipoPartido == "PUNTO DE ORO") { update(e.copy(tipoPartido = "PUNTO DE ORO")) }
            OpcionDescrita(R.drawable.ic_star, "Star point", "Dos ventajas; al tercer iguales, punto decisivo.", e.tipoPartido == "STAR POINT") { update(e.copy(tipoPartido = "STAR POINT")) }
            // Custom is a separate flag that combines with the scoring type above it. Switching it
            // off restores 6 games per set and 2 sets to win. Switching it on keeps the current
            // values, which the selectors below then change.
            OpcionDescrita(R.drawable.ic_tune, "Personalizado", "Elige juegos por set y sets para ganar.", e.esPartidoPersonalizado) {
                update(if (e.esPartidoPersonalizado) e.copy(esPartidoPersonalizado = false, juegosParaSet = 6, setsParaGanar = 2) else e.copy(esPartidoPersonalizado = true))
            }
            if (e.esPartidoPersonalizado) {
                EtiquetaGrupo("Juegos por set")
                Row { listOf(3, 4, 5, 6).forEach { n -> SelectorOpcion("$n", e.juegosParaSet == n, false, Modifier.weight(1f)) { update(e.copy(juegosParaSet = n)) } } }
                EtiquetaGrupo("Sets para ganar")
                Row { listOf(1, 2, 3).forEach { n -> SelectorOpcion("$n", e.setsParaGanar == n, false, Modifier.weight(1f)) { update(e.copy(setsParaGanar = n)) } } }
            }
        }
        3 -> PantallaPaso(3, "Controles", "Controles", "Siguiente", atras, siguiente) {
            // The gesture and video options show only while the camera is on, but their values
            // remain set when it is switched off.
            OpcionDescrita(R.drawable.ic_videocam, "Cámara con gestos", "Marca los puntos con gestos a la cámara frontal.", e.usarCamara) { update(e.copy(usarCamara = !e.usarCamara)) }
            if (e.usarCamara) {
                GestoDropdown("Punto A", e.gestoPuntoLocal) { update(e.copy(gestoPuntoLocal = it)) }
                GestoDropdown("Punto B", e.gestoPuntoVisitante) { update(e.copy(gestoPuntoVisitante = it)) }
                GestoDropdown("Deshacer", e.gestoDeshacer) { update(e.copy(gestoDeshacer = it)) }
                GestoDropdown("Clip", e.gestoGrabar) { update(e.copy(gestoGrabar = it)) }
                OpcionDescrita(R.drawable.ic_stop_circle, "Grabar vídeo", "Guarda clips de los mejores puntos.", e.grabarVideo) { update(e.copy(grabarVideo = !e.grabarVideo)) }
            }
            OpcionDescrita(R.drawable.ic_mic, "Comandos de voz", "\"Punto para…\", \"deshacer\", \"marcador\".", e.usarVoz) {
                // The permission is requested only when switching voice on.
                if (!e.usarVoz) permisoMicro.launch(Manifest.permission.RECORD_AUDIO)
                update(e.copy(usarVoz = !e.usarVoz))
            }
            BotonSecundario(if (e.sfxPuntoUri != null) "Sonido de punto: elegido" else "Sonido de punto", { sfxPunto.launch("audio/*") }, Modifier.fillMaxWidth(), R.drawable.ic_music_note)
            BotonSecundario(if (e.sfxFinPartidoUri != null) "Sonido final: elegido" else "Sonido final", { sfxFin.launch("audio/*") }, Modifier.fillMaxWidth(), R.drawable.ic_music_note)
        }
        else -> PantallaPaso(4, "Sorteo", "Sorteo y calentamiento", "Sorteo", atras, {
            // p1 and p2 form team A, and p3 and p4 form team B. Random mode shuffles all four.
            // Example: an order of [p3, p1, p4, p2] puts p3 and p1 in team A.
            val jugadores = listOf(e.p1, e.p2, e.p3, e.p4).let { if (e.modoArmadoEquipos == "NORMAL") it else it.shuffled() }
            // Picks 1 or 2. In manual mode this is only the preselected team, which the players
            // can change.
            val ganador = (1..2).random()
            // modoSorteo chooses the draw screen; any value other than AUTOMATICO shows the manual
            // one.
            update(e.copy(
                p1 = jugadores[0], p2 = jugadores[1], p3 = jugadores[2], p4 = jugadores[3],
                ganadorSorteo = ganador, equipoEmpiezaSacando = ganador,
                mostrandoSorteo = e.modoSorteo == "AUTOMATICO", mostrandoSorteoManual = e.modoSorteo != "AUTOMATICO"
            ))
        }) {
            OpcionDescrita(R.drawable.ic_shuffle, "Sorteo automático", "La app elige qué pareja saca.", e.modoSorteo == "AUTOMATICO") { update(e.copy(modoSorteo = "AUTOMATICO")) }
            OpcionDescrita(R.drawable.ic_check, "Sorteo manual", "Elegís vosotros quién saca.", e.modoSorteo != "AUTOMATICO") { update(e.copy(modoSorteo = "MANUAL")) }
            // When music is on, a tap switches it off and keeps the chosen song. When it is off, a
            // tap opens the picker, and music turns on only after a song is actually picked.
            OpcionDescrita(R.drawable.ic_music_note, "Calentamiento con música", if (e.cancionPersonalizadaUri != null) "Canción elegida." else "Elige una canción.", e.calentamientoConMusica) {
                if (e.calentamientoConMusica) update(e.copy(calentamientoConMusica = false)) else cancion.launch("audio/*")
            }
        }
    }
}

/** Sorteo: pareja que saca (automática o elegida) y quién saca primero en cada pareja. */
@Composable
internal fun Sorteo(e: EstadoPartido, update: (EstadoPartido) -> Unit) {
    // Back clears both draw flags, so the caller shows the wizard again; the shuffled player order
    // is kept. Continuing computes ordenSaque from equipoEmpiezaSacando and opens the warm-up.
    PantallaPaso(4, "Sorteo", if (e.mostrandoSorteoManual) "¿Quién saca?" else "Saca ${if (e.ganadorSorteo == 1) e.nombreEquipo1 else e.nombreEquipo2}", "Calentamiento",
        { update(e.copy(mostrandoSorteo = false, mostrandoSorteoManual = false)) },
        { update(e.copy(ordenSaque = ordenDeSaque(e, e.equipoEmpiezaSacando), mostrandoSorteo = false, mostrandoSorteoManual = false, mostrandoCalentamiento = true)) }
    ) {
        if (e.mostrandoSorteoManual) Row {
            // The manual choice sets both equipoEmpiezaSacando and ganadorSorteo, so the title and
            // the serve order agree.
            SelectorOpcion(e.nombreEquipo1, e.equipoEmpiezaSacando == 1, modifier = Modifier.weight(1f)) { update(e.copy(equipoEmpiezaSacando = 1, ganadorSorteo = 1)) }
            SelectorOpcion(e.nombreEquipo2, e.equipoEmpiezaSacando == 2, modifier = Modifier.weight(1f)) { update(e.copy(equipoEmpiezaSacando = 2, ganadorSorteo = 2)) }
        }
        EtiquetaGrupo("Primer saque de ${e.nombreEquipo1}")
        Row {
            // 0 selects the team's first listed player and 1 the second, here p1 and p2.
            SelectorOpcion(e.p1, e.primerSaqueE1 == 0, modifier = Modifier.weight(1f)) { update(e.copy(primerSaqueE1 = 0)) }
            SelectorOpcion(e.p2, e.primerSaqueE1 == 1, modifier = Modifier.weight(1f)) { update(e.copy(primerSaqueE1 = 1)) }
        }
        EtiquetaGrupo("Primer saque de ${e.nombreEquipo2}")
        Row {
            SelectorOpcion(e.p3, e.primerSaqueE2 == 0, modifier = Modifier.weight(1f)) { update(e.copy(primerSaqueE2 = 0)) }
            SelectorOpcion(e.p4, e.primerSaqueE2 == 1, modifier = Modifier.weight(1f)) { update(e.copy(primerSaqueE2 = 1)) }
        }
        // The preview is recomputed on every recomposition, so it follows each selection.
        Ayuda("Orden de saque: " + ordenDeSaque(e, e.equipoEmpiezaSacando).joinToString(" → "))
    }
}

/** Cinco minutos de calentamiento, con la canción elegida si la hay; al acabar empieza el partido. */
@Composable
internal fun Calentamiento(e: EstadoPartido, hablar: (String) -> Unit, onEmpezar: () -> Unit) {
    val context = LocalContext.current
    val mediaPlayer = remember { mutableStateOf<MediaPlayer?>(null) }
    // Seconds left; 300 is 5:00.
    var restante by remember { mutableIntStateOf(300) }
    // The player holder goes to OnDisposeLiberarMediaPlayer for the dispose step.
    DisposableEffect(Unit) { OnDisposeLiberarMediaPlayer(mediaPlayer) }
    // Runs once. A looping song at 0.15 volume starts only if music is enabled and a song was
    // chosen; create returning null leaves no player.
    LaunchedEffect(Unit) {
        val uri = e.cancionPersonalizadaUri
        if (e.calentamientoConMusica && uri != null) {
            mediaPlayer.value = MediaPlayer.create(context, uri)?.apply { isLooping = true; setVolume(0.15f, 0.15f); start() }
        }
        hablar("Empieza el calentamiento. Cinco minutos.")
        // Runs in a child coroutine, so the countdown below is not blocked.
        launch { subirVolumenTras4s(mediaPlayer) }
        // Counts down once per second. When restante reaches 150 (2:30 left), avisarDosMinutos
        // starts as a child coroutine.
        while (restante > 0) {
            delay(1000)
            restante--
            if (restante == 150) launch { avisarDosMinutos(hablar, mediaPlayer) }
        }
        // Called at zero. The button calls onEmpezar too. Leaving composition cancels this effect
        // and its children.
        onEmpezar()
    }
    Column(Modifier.fillMaxSize().padding(24.dp), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(20.dp, Alignment.CenterVertically)) {
        TituloPantalla("Calentamiento")
        // Minutes and zero-padded seconds, for example 125 shows as 2:05.
        Text("%d:%02d".format(restante / 60, restante % 60), color = SportyColors.Ball, fontSize = 96.sp, fontWeight = FontWeight.ExtraBold, fontFamily = barlowCondensed)
        BotonPrincipal("EMPEZAR PARTIDO", onEmpezar, Modifier.fillMaxWidth(), iconoInicial = R.drawable.ic_play_arrow)
    }
}

/** Historial de partidos y pozos: ver, borrar y exportar en CSV. */
@Composable
internal fun PantallaHistorial(onVolver: () -> Unit) {
    val context = LocalContext.current
    // Both lists load once and are reloaded from storage only after a delete made on this screen.
    var partidos by remember { mutableStateOf(HistorialManager.obtenerHistorial(context)) }
    var pozos by remember { mutableStateOf(PozoHistorialManager.obtenerHistorialPozos(context)) }
    var partidoVisto by remember { mutableStateOf<PartidoGuardado?>(null) }
    var pozoVisto by remember { mutableStateOf<PozoGuardado?>(null) }
    val avisar = { m: String -> Toast.makeText(context, m, Toast.LENGTH_LONG).show() }
    val p = partidoVisto
    val pg = pozoVisto
    // A selected match replaces the whole screen with its summary. Closing the summary clears
    // partidoVisto and returns to the list.
    if (p != null) {
        ResumenPartidoView(p, { compartirResumenPartido(context, p, construirTextoCompartir(p)) }, { partidoVisto = null }, "VOLVER")
        return
    }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // While a pozo is open, the back arrow closes the pozo instead of leaving the history.
            BotonIcono(R.drawable.ic_arrow_back, "Volver", { if (pg != null) pozoVisto = null else onVolver() })
            TituloPantalla(if (pg != null) "Pozo ${pg.fecha}" else "Historial")
        }
        if (pg != null) {
            pg.ranking.forEachIndexed { i, f -> FilaRankingPozo(i, f) }
            BotonPrincipal("COMPARTIR", { compartirResumenPozo(context, pg) }, Modifier.fillMaxWidth(), iconoInicial = R.drawable.ic_ios_share)
            // Returning early stops the lists from rendering under the pozo ranking.
            return@Column
        }
        EtiquetaGrupo("Partidos")
        if (partidos.isEmpty()) Ayuda("Aún no hay partidos guardados.")
        // A delete re-reads the list from storage instead of removing the row locally.
        partidos.forEach { pt ->
            FilaHistorialPartido(pt, { partidoVisto = pt }, { HistorialManager.eliminarPartido(context, pt.id); partidos = HistorialManager.obtenerHistorial(context) })
        }
        // Exports the list held in memory, and avisar shows the exporter's messages as long
        // toasts.
        BotonSecundario("Exportar partidos (CSV)", { exportarHistorialCsv(context, partidos, avisar) }, Modifier.fillMaxWidth(), R.drawable.ic_ios_share)
        EtiquetaGrupo("Pozos")
        if (pozos.isEmpty()) Ayuda("Aún no hay pozos guardados.")
        pozos.forEach { pz ->
            FilaHistorialPozo(pz, { pozoVisto = pz }, { PozoHistorialManager.eliminarPozo(context, pz.id); pozos = PozoHistorialManager.obtenerHistorialPozos(context) })
        }
        BotonSecundario("Exportar pozos (CSV)", { exportarHistorialPozosCsv(context, pozos, avisar) }, Modifier.fillMaxWidth(), R.drawable.ic_ios_share)
    }
}
