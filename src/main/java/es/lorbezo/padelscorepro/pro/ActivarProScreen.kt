/*
 * Shows a full-screen form that links this device to a Pro activation code. It posts the code and
 * a device id to a server, then stores the returned room slug and broadcast token through
 * ProManager. All state lives in remembered Compose variables. Network work runs on Dispatchers.IO
 * inside the composition's coroutine scope, and each state write in the requests switches back to
 * Dispatchers.Main. When activation is refused with HTTP 409, a second button appears that posts
 * the same code and device id to an unlink endpoint and, on success, clears the local activation
 * so the user can try again.
 */
package es.lorbezo.padelscorepro.pro

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import es.lorbezo.padelscorepro.ui.theme.SportyColors
import es.lorbezo.padelscorepro.ui.theme.barlowCondensed

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONObject

/**
 * onActivado runs on the main thread, and only after the activation has been saved. onVolver is
 * wired straight to the "NO AHORA" button with no cleanup.
 */
@Composable
fun ActivarProScreen(
    onActivado: () -> Unit,
    onVolver: () -> Unit
) {
    val context = LocalContext.current
    // The scope is tied to this composable, so requests launched from it are cancelled if the
    // screen leaves the composition.
    val scope = rememberCoroutineScope()
    // Holds the code as typed, already uppercased. Both requests read it when their coroutines
    // run, not at the moment the button was pressed.
    var codigoInput by remember { mutableStateOf("") }
    var isLoading by remember { mutableStateOf(false) }
    // Null hides the message area, and esError picks its color.
    var mensaje by remember { mutableStateOf<String?>(null) }
    var esError by remember { mutableStateOf(false) }
    
    // Only a 409 activation response sets this to true, and only a successful unlink resets it, so
    // the button stays visible across later activation attempts.
    var showDesvincularButton by remember { mutableStateOf(false) }
    // Drives both the spinner inside the unlink button and the guard that stops a second unlink
    // from launching.
    var desvincularLoading by remember { mutableStateOf(false) }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(SportyColors.DeepBlue)
            .padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text("🔒", fontSize = 60.sp)
        Spacer(modifier = Modifier.height(16.dp))
        Text(
            "DESBLOQUEA PADELSCORE PRO",
            color = SportyColors.GoldPP,
            fontSize = 24.sp,
            fontWeight = FontWeight.ExtraBold,
            fontFamily = barlowCondensed
        )
        Spacer(modifier = Modifier.height(8.dp))
        Text(
            "Retransmite tus partidos en directo para que cualquiera pueda seguirlos desde la web.",
            color = Color.White,
            textAlign = TextAlign.Center
        )

        Spacer(modifier = Modifier.height(32.dp))

        OutlinedTextField(
            value = codigoInput,
            onValueChange = { codigoInput = it.uppercase() },
            label = { Text("CÓDIGO DE ACTIVACIÓN") },
            modifier = Modifier.fillMaxWidth(0.6f),
            singleLine = true,
            colors = OutlinedTextFieldDefaults.colors(
                focusedTextColor = Color.White,
                unfocusedTextColor = Color.White,
                focusedBorderColor = SportyColors.GoldPP,
                unfocusedBorderColor = Color.White.copy(alpha = 0.3f)
            )
        )

        Spacer(modifier = Modifier.height(24.dp))

        if (isLoading) {
            CircularProgressIndicator(color = SportyColors.GoldPP)
        } else {
            Button(
                onClick = {
                    if (codigoInput.isBlank()) {
                        mensaje = "El código no puede estar vacío."
                        esError = true
                        return@Button
                    }

                    isLoading = true
                    mensaje = null
                    scope.launch(Dispatchers.IO) {
                        try {
                            // A new client is built on each tap, so nothing is shared between
                            // requests.
                            val client = OkHttpClient()
                            val deviceId = ProManager.getDeviceId(context)
                            val jsonBody = JSONObject().apply {
                                put("codigo", codigoInput)
                                put("device_id", deviceId)
                            }
                            val requestBody = jsonBody.toString()
                                .toRequestBody("application/json".toMediaTypeOrNull())

                            val request = Request.Builder()
                                .url((System.getProperty("padelscore.servidor") ?: "https://service.example") + "/api/activar-pro")
                                .post(requestBody)
                                .build()

                            // use closes the response once the block ends, including when an
                            // exception is thrown inside it.
                            client.newCall(request).execute().use { response ->
                                val responseData = response.body?.string()
                                // Needs both a 2xx code and a body. A 2xx response with no body
                                // falls to the error branch and shows "Error de conexión".
                                if (response.isSuccessful && responseData != null) {
                                    val json = JSONObject(responseData)
                                    // getString throws if either field is absent; the outer catch
                                    // handles that and shows the network error message.
                                    val roomSlug = json.getString("room_slug")
                                    val token = json.getString("token_emision")

                                    // Saving and the callback run on Main, so state writes and
                                    // navigation happen on the UI thread. The saved code is
                                    // trimmed, unlike the one sent.
                                    withContext(Dispatchers.Main) {
                                        // Guardar datos en el gestor central
                                        ProManager.guardarActivacion(context, roomSlug, token, codigoInput.trim())
                                        isLoading = false
                                        onActivado()
                                    }
                                } else {
                                    // Mostrar el mensaje detallado del servidor en la pantalla
                                    val errorMsg = responseData?.let {
                                        // The error text falls back in steps: the body's "detail"
                                        // field, then "Error desconocido" when that field is
                                        // missing or the body is not JSON, then "Error de
                                        // conexión" when there is no body. For example, a 409 with
                                        // {"detail":"Código en uso"} shows "❌ Código en uso".
                                        try { JSONObject(it).optString("detail", "Error desconocido") } catch (e: Exception) { "Error desconocido" }
                                    } ?: "Error de conexión"
                                    // The status code decides below whether the unlink option
                                    // appears.
                                    val codigoHttp = response.code

                                    withContext(Dispatchers.Main) {
                                        isLoading = false
                                        mensaje = "❌ $errorMsg"
                                        esError = true
                                        // 409 is the only status that offers unlinking; any other
                                        // failure just shows the message.
                                        if (codigoHttp == 409) {
                                            showDesvincularButton = true
                                        }
                                    }
                                }
                            }
                        } catch (e: Exception) {
                            // Any exception in the block lands here, including a JSON failure on a
                            // successful body. It shows the generic network message and brings the
                            // button back.
                            withContext(Dispatchers.Main) {
                                mensaje = "❌ Error de red. Revisa tu conexión a internet."
                                esError = true
                                isLoading = false
                            }
                        }
                    }
                },
                modifier = Modifier
                    .fillMaxWidth(0.6f)
                    .height(50.dp),
                colors = ButtonDefaults.buttonColors(containerColor = SportyColors.GoldPP, contentColor = SportyColors.Night)
            ) {
                Text("VINCULAR ESTE MÓVIL", fontWeight = FontWeight.Black)
            }
        }

        // The !! below depends on this check, since both read the same state within one
        // recomposition.
        if (mensaje != null) {
            Spacer(modifier = Modifier.height(16.dp))
            Text(
                mensaje!!,
                color = if (esError) Color(0xFFFF5A5F) else SportyColors.AccentColorLighter,
                fontWeight = FontWeight.Bold
            )
        }

        Spacer(modifier = Modifier.height(32.dp))

        TextButton(onClick = onVolver) {
            Text("NO AHORA", color = Color.White.copy(alpha = 0.6f))
        }

        if (showDesvincularButton) {
            Spacer(modifier = Modifier.height(16.dp))
            Button(
                onClick = {
                    if (desvincularLoading) return@Button
                    desvincularLoading = true
                    scope.launch(Dispatchers.IO) {
                        try {
                            val client = OkHttpClient()
                            val jsonBody = JSONObject().apply {
                                // Sends the current field content. That is the code that got the
                                // 409, unless the user has edited it since.
                                put("codigo", codigoInput)
                                put("device_id", ProManager.getDeviceId(context))
                            }
                            val requestBody = jsonBody.toString()
                                .toRequestBody("application/json".toMediaTypeOrNull())

                            val request = Request.Builder()
                                .url((System.getProperty("padelscore.servidor") ?: "https://service.example") + "/api/desvincular-pro")
                                .post(requestBody)
                                .build()

                            client.newCall(request).execute().use { response ->
                                val responseData = response.body?.string()
                                // Parsing runs on Main here, so the inner try only covers JSON
                                // errors. Network and I/O errors reach the outer catch.
                                withContext(Dispatchers.Main) {
                                    desvincularLoading = false
                                    if (response.isSuccessful && responseData != null) {
                                        try {
                                            val jsonResponse = JSONObject(responseData)
                                            // getBoolean throws when the field is missing or not a
                                            // boolean, which leads to "Error al procesar la
                                            // respuesta."
                                            val desvinculado = jsonResponse.getBoolean("desvinculado")
                                            if (desvinculado) {
                                                // Shows the server's "mensaje" text when present,
                                                // otherwise a default line.
                                                mensaje = "✅ ${jsonResponse.optString("mensaje", "Desvinculado. Ahora puedes activar en este dispositivo.")}"
                                                esError = false
                                                showDesvincularButton = false
                                                // Clearing the field and the stored activation
                                                // returns the screen to its starting state, so the
                                                // user must type the code again before tapping
                                                // VINCULAR.
                                                codigoInput = ""
                                                ProManager.borrarActivacion(context)
                                            } else {
                                                mensaje = "❌ No se pudo desvincular."
                                                esError = true
                                            }
                                        } catch (e: Exception) {
                                            mensaje = "❌ Error al procesar la respuesta."
                                            esError = true
                                        }
                                    } else {
                                        // A non-2xx response or an empty body points the user to
                                        // the admin panel instead.
                                        mensaje = "❌ Error al desvincular. Inténtalo desde el panel /admin."
                                        esError = true
                                    }
                                }
                            }
                        } catch (e: Exception) {
                            withContext(Dispatchers.Main) {
                                // Resets the flag so the unlink button can be tried again after a
                                // network failure.
                                desvincularLoading = false
                                mensaje = "❌ Error de red al desvincular."
                                esError = true
                            }
                        }
                    }
                },
                modifier = Modifier
                    .fillMaxWidth(0.6f)
                    .height(50.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = SportyColors.Raised,
                    contentColor = Color.White
                )
            ) {
                // The spinner replaces the label inside the button rather than hiding the button.
                if (desvincularLoading) {
                    CircularProgressIndicator(modifier = Modifier.size(24.dp), color = Color.White)
                } else {
                    Text("🔓 DESVINCULAR OTRO DISPOSITIVO", color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                }
            }
        }
    }
}
