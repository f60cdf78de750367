/*
 * camaraFrontalDePrueba fakes a front camera and an AVC encoder through Robolectric shadows, so
 * CameraX can bind preview and VideoCapture on the host. The tests open the scoreboard with the
 * camera on: without permission the app warns and scoring still works; with permission a clip can
 * be taken and discarded, and finishing the match closes the camera. The last test drives
 * limpiarVideoTrasHighlight on virtual time.
 */
package es.lorbezo.padelscorepro

import android.Manifest
import android.app.Application
import android.content.Context
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.os.Looper
import android.util.Size
import androidx.camera.core.CameraSelector
import androidx.camera.core.CameraState
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import java.time.Duration
import kotlinx.coroutines.launch
import kotlinx.coroutines.test.advanceTimeBy
import kotlinx.coroutines.test.advanceUntilIdle
import kotlinx.coroutines.test.runTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowMediaCodecList
import org.robolectric.shadows.StreamConfigurationMapBuilder

/** Cámara frontal de prueba (el host no tiene ninguna) y un codificador H.264 para que CameraX pueda grabar. */
internal fun camaraFrontalDePrueba(context: Context) {
    // Robolectric creates a fresh characteristics object, which is filled through its shadow
    // below.
    val c = ShadowCameraCharacteristics.newCameraCharacteristics()
    // The three output formats share this one 640x480 size.
    val tam = Size(640, 480)
    shadowOf(c).apply {
        set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_FRONT)
        set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder()
            .addOutputSize(0x21, tam).addOutputSize(0x22, tam).addOutputSize(0x23, tam).build())
        set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED)
        set(CameraCharacteristics.SENSOR_ORIENTATION, 270)
        set(CameraCharacteristics.SENSOR_INFO_TIMESTAMP_SOURCE, CameraCharacteristics.SENSOR_INFO_TIMESTAMP_SOURCE_REALTIME)
    }
    // Registered under camera id "1" on the CameraManager of the given context.
    shadowOf(context.getSystemService(CameraManager::class.java)).addCamera("1", c)
    // The encoder advertises AVC at 1920x1080, baseline profile at level 4, with surface input.
    ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("avc.encoder").setIsEncoder(true).setCapabilities(
        MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setIsEncoder(true)
            .setMediaFormat(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1920, 1080))
            .setProfileLevels(arrayOf(MediaCodecInfo.CodecProfileLevel().apply {
                profile = MediaCodecInfo.CodecProfileLevel.AVCProfileBaseline; level = MediaCodecInfo.CodecProfileLevel.AVCLevel4 }))
            .setColorFormats(intArrayOf(MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface)).build()
    ).build())
}

/** J10: la cámara en el marcador (con y sin permiso) y el descarte de clips. */
@RunWith(AndroidJUnit4::class)
class CamaraTest {
    /**
     * The rule is empty because abrirMarcador launches the activity.
     */
    @get:Rule val regla = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()

    /**
     * Shows that scoring still works: one tap on the red team's button must show "15".
     */
    private fun puntoPorBoton() {
        regla.onNodeWithText("PUNTO ROJOS").performClick()
        regla.onNodeWithText("15").assertExists()
    }

    /**
     * No permission is granted here, so the request goes out and is treated as denied.
     */
    @Test fun sinPermisoAvisaYSeSigueMarcando() {
        abrirMarcador(voz = false, camara = true).use { esc ->
            regla.waitForIdle()
            // Checks that CAMERA was among the permissions in the last request.
            esc.onActivity { assertTrue(Manifest.permission.CAMERA in shadowOf(it).lastRequestedPermission.requestedPermissions) }
            regla.onNodeWithText("Permiso denegado", substring = true).assertExists()
            puntoPorBoton()
        }
    }

    @Test fun conPermisoLaCamaraSeAbreGrabaYOfreceElClip() {
        // Both permissions are granted, and the camera exists, before the scoreboard opens.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        camaraFrontalDePrueba(app)
        abrirMarcador(voz = false, camara = true).use {
            // «Clip» sale cuando CameraIA ha vinculado la cámara con VideoCapture y el marcador abre un clip.
            // CameraX arranca con reintentos sobre el reloj de Robolectric: se avanza en pasos de 50 ms.
            var pasos = 0
            // At most 200 steps of 50 ms, which is ten seconds of looper time, waiting for the
            // "Clip" button to appear.
            while (regla.onAllNodesWithText("Clip").fetchSemanticsNodes().isEmpty() && pasos++ < 200) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            regla.onNodeWithText("Permiso denegado", substring = true).assertDoesNotExist()
            // Taking a clip shows the "¡Puntazo grabado!" dialog. Discarding it must remove the
            // dialog.
            regla.onNodeWithText("Clip").performClick()
            regla.onNodeWithText("¡Puntazo grabado!").assertExists()
            regla.onNodeWithText("Descartar").performClick()
            regla.onNodeWithText("¡Puntazo grabado!").assertDoesNotExist()
            puntoPorBoton()
            // Al terminar el partido la cámara deja la pantalla y se suelta (se cierra en otro hilo)
            val camara = ProcessCameraProvider.getInstance(app).get().getCameraInfo(CameraSelector.DEFAULT_FRONT_CAMERA)
            regla.onNodeWithContentDescription("Ajustes").performClick()
            regla.onNodeWithText("Finalizar partido").performClick()
            regla.onNodeWithText("Nuevo partido").assertExists()
            pasos = 0
            // Up to 100 steps. Each advances the looper 50 ms and also sleeps 10 ms of real time,
            // since the close runs on another thread.
            while (camara.cameraState.value?.type != CameraState.Type.CLOSED && pasos++ < 100) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); Thread.sleep(10) }
            assertEquals(CameraState.Type.CLOSED, camara.cameraState.value?.type)
        }
        // Shuts the provider down so later tests in the same process do not reuse a bound camera.
        ProcessCameraProvider.getInstance(app).get().shutdownAsync()  // CameraX es un singleton del proceso
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * runTest runs on virtual time, so the 5 s wait costs nothing in real time.
     */
    @Test fun clipSinGuardarSeBorraALos5sYUnoMasNuevoNoSeToca() = runTest {
        val viejo = File.createTempFile("clip", ".mp4")
        val nuevo = File.createTempFile("clip", ".mp4")
        val abierta = mutableStateOf(true)
        val paraGuardar = mutableStateOf<File?>(viejo)
        launch { limpiarVideoTrasHighlight(viejo, abierta, paraGuardar) }
        // One millisecond short of 5 s: the file must still exist and the dialog must still be
        // open.
        advanceTimeBy(4_999)
        assertTrue(viejo.exists() && abierta.value)
        // After the wait, the clip is deleted, the dialog closes and the pending file is cleared.
        advanceUntilIdle()
        assertFalse(viejo.exists() || abierta.value)
        assertNull(paraGuardar.value)

        // The pending file is now a different clip, so the cleanup for the old clip must leave the
        // state and the new file untouched.
        abierta.value = true
        paraGuardar.value = nuevo
        limpiarVideoTrasHighlight(viejo, abierta, paraGuardar)
        assertTrue(nuevo.exists() && abierta.value)
        assertEquals(nuevo, paraGuardar.value)
    }
}
