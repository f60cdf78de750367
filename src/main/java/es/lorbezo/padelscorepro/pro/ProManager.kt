package es.lorbezo.padelscorepro.pro

import android.content.Context
import android.provider.Settings
import android.util.Log
import java.util.UUID
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Gestor de la licencia Pro en dispositivo.
 *
 * Guarda en SharedPreferences:
 *   - device_id    → ANDROID_ID (o un UUID aleatorio si no hay)
 *   - is_pro       → si el usuario ha activado el Pro
 *   - room_slug    → slug de la sala Pro
 *   - token_emision → token de emisión de la licencia
 *   - codigo_licencia → el código de esta licencia
 */
object ProManager {

    private const val PREFS_NAME      = "PadelProPrefs"
    private const val KEY_IS_PRO      = "is_pro"
    private const val KEY_ROOM_SLUG   = "room_slug"
    private const val KEY_TOKEN       = "token_emision"
    private const val KEY_CODIGO      = "codigo_licencia"
    private const val KEY_DEVICE_ID   = "device_id"

    /**
     * Identificador del dispositivo. Se obtiene de ANDROID_ID (o de un
     * UUID aleatorio si no está disponible) la primera vez que se consulta
     * y se cachea en SharedPreferences.
     */
    fun getDeviceId(context: Context): String {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        var id = prefs.getString(KEY_DEVICE_ID, null)
        // The id is resolved once and then cached, so later calls return the same value even when
        // a random UUID was generated. The server receives this value as device_id.
        if (id == null) {
            id = Settings.Secure.getString(
                context.contentResolver, Settings.Secure.ANDROID_ID
            ) ?: UUID.randomUUID().toString()
            prefs.edit().putString(KEY_DEVICE_ID, id).apply()
        }
        return id
    }

    fun isPro(context: Context): Boolean =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getBoolean(KEY_IS_PRO, false)

    fun getRoomSlug(context: Context): String? =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(KEY_ROOM_SLUG, null)

    fun getToken(context: Context): String? =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(KEY_TOKEN, null)

    fun getCodigo(context: Context): String? =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(KEY_CODIGO, null)

    /**
     * Guarda la activación Pro. [codigo] es opcional: si se omite,
     * se conserva el que ya estuviera guardado (o null).
     */
    fun guardarActivacion(
        context: Context,
        slug: String,
        token: String,
        codigo: String? = null
    ) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().apply {
            putBoolean(KEY_IS_PRO, true)
            putString(KEY_ROOM_SLUG, slug)
            putString(KEY_TOKEN, token)
            // A null code leaves any previously stored code in place instead of clearing it.
            if (codigo != null) putString(KEY_CODIGO, codigo)
            apply()
        }
    }

    /**
     * Borra toda la licencia guardada en este dispositivo.
     */
    fun borrarActivacion(context: Context) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().apply {
            // The device id is not cleared here, so the same device_id is sent on later
            // activations or releases.
            putBoolean(KEY_IS_PRO, false)
            remove(KEY_ROOM_SLUG)
            remove(KEY_TOKEN)
            remove(KEY_CODIGO)
            apply()
        }
    }

    /**
     * Libera la licencia en el servidor. No toca el estado local.
     *
     * [codigoManual] permite liberar una licencia SIN tenerla activada
     * en este dispositivo; si es null se usa el código guardado.
     *
     * Ejecutar en un hilo secundario. Devuelve un par (éxito, mensaje).
     */
    fun desvincularEnServidor(
        context: Context,
        codigoManual: String? = null
    ): Pair<Boolean, String> {
        // A manual code takes precedence over the stored one. With neither, the call fails here
        // without touching the network.
        val codigo = codigoManual ?: getCodigo(context)
            ?: return Pair(
                false,
                "No se guardó el código de esta licencia. " +
                "Introdúcelo o libéralo desde el panel /admin."
            )

        return try {
            // execute() blocks until the server answers, so this must not run on the main thread.
            val cliente = OkHttpClient()
            val json = JSONObject().apply {
                put("codigo", codigo)
                put("device_id", getDeviceId(context))
            }
            val mediaType = "application/json".toMediaTypeOrNull()
            val body = json.toString().toRequestBody(mediaType)

            val request = Request.Builder()
                .url((System.getProperty("padelscore.servidor") ?: "https://live.marcador.example") + "/api/desvincular-pro")
                .post(body)
                .build()

            cliente.newCall(request).execute().use { response ->
                val texto = response.body?.string()
                // A non-2xx status or a missing body is reported with the HTTP code, without
                // parsing.
                if (response.isSuccessful && texto != null) {
                    // A body that is not valid JSON throws here and ends in the catch below, where
                    // it is reported as no connection.
                    val jsonResp = JSONObject(texto)
                    // Only an explicit desvinculado true counts as success. A missing field is
                    // treated as failure, using the server's mensaje when present.
                    if (jsonResp.optBoolean("desvinculado", false)) {
                        Pair(
                            true,
                            jsonResp.optString(
                                "mensaje",
                                "Licencia liberada correctamente."
                            )
                        )
                    } else {
                        Pair(
                            false,
                            jsonResp.optString(
                                "mensaje",
                                "El servidor no pudo liberar la licencia."
                            )
                        )
                    }
                } else {
                    Pair(false, "El servidor respondió con error (${response.code}).")
                }
            }
        } catch (e: Exception) {
            // Any exception, including network and parsing errors, produces the same no-connection
            // message. The stack trace goes only to the log.
            Log.e("ProManager", "Error desvinculando en servidor", e)
            Pair(false, "Sin conexión con el servidor.")
        }
    }
}
