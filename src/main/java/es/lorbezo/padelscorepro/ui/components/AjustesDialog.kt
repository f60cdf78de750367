/*
 * Shows a wide options dialog for a running match. It offers a media-volume slider with a mute
 * toggle, the licence status, a way to release a PRO licence, an optional button to end the match
 * and a button that opens an external page. The slider and the mute button share the volume and
 * isMuted state, and both write straight to the AudioManager music stream. Releasing the licence
 * goes through lanzarDesvinculacion, which sets a busy flag, calls
 * ProManager.desvincularEnServidor off the main thread and reports back on the main thread. When
 * no licence code is stored, an inner AlertDialog first asks for one, or lets the user drop the
 * licence only on this device.
 */
package es.lorbezo.padelscorepro.ui.components

import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.net.Uri
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import es.lorbezo.padelscorepro.R
import es.lorbezo.padelscorepro.pro.ProManager
import es.lorbezo.padelscorepro.ui.theme.SportyColors
import es.lorbezo.padelscorepro.ui.theme.barlowCondensed
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The caller controls visibility, and onDismiss is the only way the dialog closes itself. Each
 * action that completes calls it after its own work: ending the match, a successful release, and
 * the local-only removal.
 */
@Composable
fun AjustesDialog(
    audioManager: AudioManager,
    mostrarFinalizarPartido: Boolean,
    onDismiss: () -> Unit,
    onTerminarPartido: () -> Unit
) {
    val context = LocalContext.current
    // Read from the stream once, when the dialog first composes. After that only this dialog's
    // slider and mute button change it, so a volume change made elsewhere while the dialog is open
    // is not reflected here.
    var volume by remember { mutableStateOf(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC).toFloat()) }
    // Not remembered, so it is queried again on every recomposition. It is the slider's upper
    // bound: a maximum of 15 gives the range 0f..15f.
    val maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC).toFloat()
    // Starts as muted only when the stream was at exactly 0 when the dialog opened.
    var isMuted by remember { mutableStateOf(volume == 0f) }

    // Turning off usePlatformDefaultWidth lets the card's own 92% width apply instead of the
    // platform's default dialog width.
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Card(
            modifier = Modifier
                .fillMaxWidth(0.92f)
                .fillMaxHeight(0.9f)   // máximo 90% de pantalla
                .clip(RoundedCornerShape(16.dp)),
            colors = CardDefaults.cardColors(
                containerColor = SportyColors.Surface,
                contentColor = SportyColors.Ink
            )
        ) {
            // Estructura: título fijo arriba + contenido scrollable
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(16.dp)
            ) {
                // ── Cabecera fija ──
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.SpaceBetween
                ) {
                    Text(
                        "Opciones",
                        color = SportyColors.Ink,
                        fontSize = 22.sp,
                        fontWeight = FontWeight.Bold,
                        fontFamily = barlowCondensed
                    )
                    // The close icon and a tap outside the dialog both run the same onDismiss.
                    IconButton(onClick = onDismiss) {
                        Icon(painter = painterResource(id = R.drawable.ic_close), contentDescription = "Cerrar", tint = SportyColors.Ink)
                    }
                }

                // ── Contenido scrollable ──
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .weight(1f)
                        .verticalScroll(rememberScrollState()),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {

                    // ── Control de volumen ──
                    Row(
                        modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.Start
                    ) {
                        Icon(
                            painter = painterResource(id = R.drawable.ic_volume_off),
                            contentDescription = null,
                            tint = SportyColors.Ink2
                        )
                        // The slider has no steps, so it reports fractional values, and the stream
                        // gets the truncated integer: 7.8f sets volume 7. Flag 0 asks for no
                        // system volume UI and no sound. isMuted becomes true only for an exact
                        // 0f, and the mute button's label and colour follow that flag.
                        Slider(
                            value = volume,
                            onValueChange = { newVolume ->
                                volume = newVolume
                                isMuted = newVolume == 0f
                                audioManager.setStreamVolume(
                                    AudioManager.STREAM_MUSIC,
                                    newVolume.toInt(),
                                    0
                                )
                            },
                            modifier = Modifier.weight(1f).padding(horizontal = 8.dp),
                            valueRange = 0f..maxVolume,
                            colors = SliderDefaults.colors(
                                thumbColor = SportyColors.Ball,
                                activeTrackColor = SportyColors.Ball,
                                inactiveTrackColor = SportyColors.Raised
                            )
                        )
                        Icon(
                            painter = painterResource(id = R.drawable.ic_volume_up),
                            contentDescription = null,
                            tint = SportyColors.Ink2
                        )
                    }

                    // ── Botón Mute ──
                    Button(
                        onClick = {
                            if (isMuted) {
                                // Unmuting restores half of the maximum rather than the earlier
                                // level, with a floor of 1. A maximum of 15 gives 7.5f as the
                                // slider position while the stream gets 7; a maximum of 1 gives
                                // 0.5, which is raised to 1.
                                volume = maxOf(maxVolume / 2f, 1f)
                                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume.toInt(), 0)
                                isMuted = false
                            } else {
                                // Muting sets both the slider state and the stream to 0, so the
                                // two agree.
                                volume = 0f
                                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0)
                                isMuted = true
                            }
                        },
                        modifier = Modifier.fillMaxWidth(0.9f).height(45.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = if (isMuted) SportyColors.Danger else SportyColors.Raised,
                            contentColor = Color.White
                        )
                    ) {
                        // The label and the button colour both read isMuted, so they switch
                        // together on the next recomposition.
                        Text(
                            if (isMuted) "Activar sonido" else "Silenciar",
                            color = Color.White,
                            fontWeight = FontWeight.SemiBold,
                            maxLines = 1
                        )
                    }

                    Spacer(modifier = Modifier.height(12.dp))

                    // ── Información PRO ──
                    val pro = ProManager.isPro(context)
                    // ProManager.isPro is asked on every recomposition of this column, so the
                    // status text and the release section follow whatever it returns at that
                    // moment.
                    Text(
                        text = if (pro) "👑 Licencia PRO activada" else "Versión gratuita",
                        color = if (pro) SportyColors.Gold else SportyColors.Ink2,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Bold
                    )

                    // ── Desvincular licencia (solo usuarios PRO) ──
                    if (pro) {
                        Spacer(modifier = Modifier.height(8.dp))

                        // «Pidiendo código» = no hay código guardado y se pide al usuario
                        // para poder liberar la licencia en el servidor.
                        var pidiendoCodigo by remember { mutableStateOf(false) }
                        // True from the moment a release starts until its result comes back on the
                        // main thread. While true it blocks repeat taps, closing the code prompt,
                        // and both prompt buttons.
                        var desvinculando by remember { mutableStateOf(false) }
                        // Holds the code typed into the prompt; it is trimmed only when sent.
                        var codigoManual by remember { mutableStateOf("") }
                        // This scope is created inside the if (pro) branch, so a running release
                        // coroutine is cancelled if that branch or the dialog leaves composition
                        // before the call returns.
                        val scopeDesv = rememberCoroutineScope()

                        // When a code is stored, the release starts at once and passes codigo =
                        // null. The code prompt opens first only when ProManager.getCodigo returns
                        // null.
                        Button(
                            onClick = {
                                if (desvinculando) return@Button
                                val codigo = ProManager.getCodigo(context)
                                if (codigo == null) {
                                    // Licencia antigua sin código guardado: lo pedimos para
                                    // seguir pudiendo liberarla también en el servidor.
                                    pidiendoCodigo = true
                                } else {
                                    lanzarDesvinculacion(scopeDesv, { desvinculando = it }, context, onDismiss, { pidiendoCodigo = it }, codigo = null)
                                }
                            },
                            modifier = Modifier.fillMaxWidth(0.9f).height(48.dp),
                            colors = ButtonDefaults.buttonColors(containerColor = SportyColors.Raised, contentColor = Color.White)
                        ) {
                            // The spinner replaces the label while desvinculando is true. The
                            // button itself stays enabled, so it is the early return in onClick
                            // that ignores taps during that time.
                            if (desvinculando) {
                                CircularProgressIndicator(
                                    modifier = Modifier.size(20.dp),
                                    color = Color.White,
                                    strokeWidth = 2.dp
                                )
                            } else {
                                Text("Desvincular licencia", color = Color.White, fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center, maxLines = 1)
                            }
                        }
                        Text("Libera la licencia en el servidor para poder usarla en otro dispositivo.",
                            modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
                            color = SportyColors.Ink2, fontSize = 11.sp, textAlign = TextAlign.Center)

                        // Shown only while pidiendoCodigo is true. A successful release in
                        // lanzarDesvinculacion clears it, while a failed one leaves it open so the
                        // code can be corrected and sent again.
                        if (pidiendoCodigo) {
                            // Tapping outside closes the prompt only when no release is running.
                            // The confirm button is enabled only for a non-blank code and sends it
                            // trimmed, so "  AB12 " goes out as "AB12". The other button clears
                            // the activation through ProManager.borrarActivacion with no server
                            // call, shows a long Toast and closes the whole options dialog.
                            AlertDialog(
                                onDismissRequest = {
                                    if (!desvinculando) pidiendoCodigo = false
                                },
                                confirmButton = {
                                    TextButton(
                                        onClick = {
                                            lanzarDesvinculacion(scopeDesv, { desvinculando = it }, context, onDismiss, { pidiendoCodigo = it }, codigo = codigoManual.trim())
                                        },
                                        enabled = !desvinculando && codigoManual.isNotBlank()
                                    ) { Text("Liberar") }
                                },
                                dismissButton = {
                                    TextButton(
                                        onClick = {
                                            // Solo quita la licencia localmente, sin liberarla en el servidor
                                            ProManager.borrarActivacion(context)
                                            pidiendoCodigo = false
                                            Toast.makeText(context, "Quitada de este dispositivo. Recuerda liberarla en el panel /admin.", Toast.LENGTH_LONG).show()
                                            onDismiss()
                                        },
                                        enabled = !desvinculando
                                    ) { Text("Quitar solo de aquí") }
                                },
                                title = { Text("Código de licencia") },
                                text = {
                                    Column {
                                        Text("Esta licencia se activó en una versión anterior y el código no quedó guardado. Escríbelo para liberarla también en el servidor.", fontSize = 13.sp)
                                        Spacer(modifier = Modifier.height(12.dp))
                                        // singleLine keeps the code on one line, so Enter cannot
                                        // add newlines to it.
                                        OutlinedTextField(
                                            value = codigoManual,
                                            onValueChange = { codigoManual = it },
                                            modifier = Modifier.fillMaxWidth(),
                                            label = { Text("Código") },
                                            singleLine = true
                                        )
                                    }
                                }
                            )
                        }
                    }

                    // ── Finalizar partido ──
                    if (mostrarFinalizarPartido) {
                        Spacer(modifier = Modifier.height(12.dp))
                        // onTerminarPartido runs before onDismiss, so the caller receives the
                        // end-of-match request before the request to close the dialog.
                        Button(
                            onClick = {
                                onTerminarPartido()
                                onDismiss()
                            },
                            modifier = Modifier.fillMaxWidth(0.9f).height(48.dp),
                            colors = ButtonDefaults.buttonColors(
                                containerColor = SportyColors.Danger,
                                contentColor = Color.White
                            )
                        ) {
                            Text("Finalizar partido", color = Color.White, fontWeight = FontWeight.SemiBold, maxLines = 1)
                        }
                    }

                    Spacer(modifier = Modifier.height(12.dp))

                    // ── Invitación a colaborar con PayPal ──
                    Button(
                        onClick = {
                            val intent = Intent(
                                Intent.ACTION_VIEW,
                                Uri.parse("https://paypal.me/ejemplo")
                            )
                            context.startActivity(intent)
                        },
                        modifier = Modifier.fillMaxWidth(0.9f).height(48.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = Color(0xFF0070BA),
                            contentColor = Color.White
                        )
                    ) {
                        // The button opens a fixed URL with an ACTION_VIEW intent through the
                        // composable's context, and the options dialog stays open.
                        Text("Apoya el proyecto", color = Color.White, fontWeight = FontWeight.SemiBold, maxLines = 1)
                    }

                    Spacer(modifier = Modifier.height(4.dp))
                }
            }
        }
    }
}

// Lanza la desvinculación en segundo plano, muestra el resultado y cierra el diálogo si OK.
private fun lanzarDesvinculacion(
    scopeDesv: CoroutineScope,
    setDesvinculando: (Boolean) -> Unit,
    context: Context,
    onDismiss: () -> Unit,
    setPidiendoCodigo: (Boolean) -> Unit,
    codigo: String?
) {
    // Set before launching, so the busy flag, the spinner and the disabled prompt buttons take
    // effect right away, before any network work starts.
    setDesvinculando(true)
    // Dispatchers.IO keeps the server call off the main thread.
    scopeDesv.launch(Dispatchers.IO) {
        // The result is destructured into two parts: ok chooses the branch, and msg is shown only
        // on failure.
        val (ok, msg) = ProManager.desvincularEnServidor(context, codigo)
        // The Compose state setters, the Toast and onDismiss are all called back on the main
        // thread.
        withContext(Dispatchers.Main) {
            // Cleared in both outcomes, so a failed attempt can be retried at once.
            setDesvinculando(false)
            if (ok) {
                // On success the code prompt is closed, which has no effect if it was never
                // opened; then the Toast and onDismiss close the options dialog.
                setPidiendoCodigo(false)
                Toast.makeText(context, "Licencia liberada en el servidor", Toast.LENGTH_LONG).show()
                onDismiss()
            } else {
                // On failure nothing closes, and the message returned by ProManager is shown as is
                // after the "Aviso:" prefix.
                Toast.makeText(context, "Aviso: $msg", Toast.LENGTH_LONG).show()
            }
        }
    }
}
