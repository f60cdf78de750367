/*
 * Runs hand-gesture recognition on the front camera inside a Compose screen, turns recognized
 * gestures into callbacks, and can also record video. Camera and microphone permissions are
 * checked and requested first, but only camera permission decides whether the camera view or a
 * black placeholder is shown. One remembered MediaPipe recognizer in live-stream mode receives
 * frames from an ImageAnalysis use case on a single background thread. Its result listener maps
 * category names to the four callbacks. Analysis, an optional preview and optional video capture
 * are bound to the lifecycle owner, and the VideoCapture or null is reported through
 * onVideoControllerReady.
 */
package es.lorbezo.padelscorepro.camera

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.video.FallbackStrategy
import androidx.camera.video.Quality
import androidx.camera.video.QualitySelector
import androidx.camera.video.Recorder
import androidx.camera.video.VideoCapture
import androidx.camera.view.PreviewView
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import com.google.mediapipe.framework.image.BitmapImageBuilder
import com.google.mediapipe.tasks.core.BaseOptions
import com.google.mediapipe.tasks.vision.core.RunningMode
import com.google.mediapipe.tasks.vision.gesturerecognizer.GestureRecognizer
import java.util.concurrent.Executors

/**
 * The four gesture strings must equal the recognizer's category names exactly; if two are equal,
 * the earlier branch in the listener wins, so gestoLocalStr takes priority over gestoVisitanteStr,
 * and so on down the list.
 */
@Composable
fun CameraIA(
    grabarVideo: Boolean,
    gestoLocalStr: String,
    gestoVisitanteStr: String,
    gestoDeshacerStr: String,
    gestoGrabarStr: String,
    mostrarPreview: Boolean = false,
    onGestureA: () -> Unit,
    onGestureB: () -> Unit,
    onGestureDeshacer: () -> Unit,
    onGesturePalm: () -> Unit,
    onVideoControllerReady: (VideoCapture<Recorder>?) -> Unit
) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current

    // The initial value comes from the current grant state, so a user who already granted access
    // sees the camera on the first composition without waiting for a request result.
    var hasCameraPermission by remember {
        mutableStateOf(
            ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
        )
    }

    var hasAudioPermission by remember {
        mutableStateOf(
            ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED
        )
    }

    // A key missing from the result map keeps the previous value rather than resetting it to
    // false.
    val requestPermissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { permissions ->
        hasCameraPermission = permissions[Manifest.permission.CAMERA] ?: hasCameraPermission
        hasAudioPermission = permissions[Manifest.permission.RECORD_AUDIO] ?: hasAudioPermission
    }

    // Keyed on Unit, so the request launches once when this composable enters composition, not on
    // every recomposition; it asks for both permissions whenever either one is missing.
    LaunchedEffect(Unit) {
        if (!hasCameraPermission || !hasAudioPermission) {
            requestPermissionLauncher.launch(
                arrayOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
            )
        }
    }

    if (hasCameraPermission) {
        // Remembered without keys, so the recognizer and its listener are built once and keep the
        // gesture strings and callbacks passed on that first composition.
        val gestureRecognizer = remember {
            val baseOptions = BaseOptions.builder().setModelAssetPath("gesture_recognizer.task").build()
            // Held in the remember block's closure and shared by every listener call; it only
            // changes when a gesture matches one of the four actions.
            var lastGestureTime = 0L
            val cooldown = 2500L

            GestureRecognizer.createFromOptions(
                context,
                GestureRecognizer.GestureRecognizerOptions.builder()
                    .setBaseOptions(baseOptions)
                    .setRunningMode(RunningMode.LIVE_STREAM)
                    .setResultListener { result, _ ->
                        val currentTime = System.currentTimeMillis()
                        // Example: a matched gesture at 10,000 ms sets lastGestureTime. Another at
                        // 12,000 ms gives 2,000, which is not above 2,500, so it is ignored. One
                        // at 12,600 ms gives 2,600 and fires. Unassigned gestures never reset the
                        // timer.
                        if (currentTime - lastGestureTime > cooldown) {
                            // Takes the top-ranked category of the first detected hand; when no
                            // hand is found the list is empty and the result is null.
                            val gestureText = result.gestures().firstOrNull()?.firstOrNull()?.categoryName()
                            if (gestureText != null && gestureText != "None") {
                                android.util.Log.d("CameraIA", "Gesto detectado: $gestureText")
                                when (gestureText) {
                                    gestoLocalStr -> {
                                        onGestureA()
                                        lastGestureTime = currentTime
                                    }
                                    gestoVisitanteStr -> {
                                        onGestureB()
                                        lastGestureTime = currentTime
                                    }
                                    gestoDeshacerStr -> {
                                        onGestureDeshacer()
                                        lastGestureTime = currentTime
                                    }
                                    gestoGrabarStr -> {
                                        onGesturePalm()
                                        lastGestureTime = currentTime
                                    }
                                    else -> {
                                        android.util.Log.d("CameraIA", "Gesto no asignado a ninguna acción: $gestureText")
                                    }
                                }
                            }
                        }
                    }
                    .build()
            )
        }

        // One thread runs both the analyzer and, at disposal, the recognizer's close call, so
        // close cannot overlap a recognizeAsync in progress.
        val executor = remember { Executors.newSingleThreadExecutor() }
        // Leaving composition unbinds the camera, then closes the recognizer after any frame still
        // queued, and ends the analysis thread.
        DisposableEffect(Unit) {
            onDispose {
                // The provider instance from the factory is not kept, so it is fetched again;
                // unbinding runs on the main executor once the future completes.
                val proveedor = ProcessCameraProvider.getInstance(context)
                proveedor.addListener({ proveedor.get().unbindAll() }, ContextCompat.getMainExecutor(context))
                executor.execute { gestureRecognizer.close() }
                executor.shutdown()
            }
        }

        AndroidView(
            factory = { ctx ->
                val previewView = PreviewView(ctx)
                val cameraProviderFuture = ProcessCameraProvider.getInstance(ctx)

                cameraProviderFuture.addListener({
                    val cameraProvider = cameraProviderFuture.get()

                    // Without a preview use case the PreviewView stays blank while analysis keeps
                    // running.
                    val preview = if (mostrarPreview) {
                        Preview.Builder().build().also {
                            it.setSurfaceProvider(previewView.surfaceProvider)
                        }
                    } else null

                    // KEEP_ONLY_LATEST drops frames that arrive while the analyzer is busy, so
                    // recognition works on the newest frame instead of building a backlog.
                    val imageAnalyzer = ImageAnalysis.Builder()
                        .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                        .build()
                        .also { analysis ->
                            analysis.setAnalyzer(executor) { imageProxy ->
                                val bitmap = imageProxy.toBitmap()
                                gestureRecognizer.recognizeAsync(
                                    BitmapImageBuilder(bitmap).build(),
                                    imageProxy.imageInfo.timestamp
                                )
                                // Closing the proxy returns its buffer to CameraX; until that
                                // happens the analyzer receives no further frames.
                                imageProxy.close()
                            }
                        }

                    val cameraSelector = CameraSelector.DEFAULT_FRONT_CAMERA

                    // Vincular todos los casos de uso; si falla, reintentar solo con el análisis
                    try {
                        // Clears any earlier binding so the whole set is bound afresh; if the
                        // camera cannot support this combination of use cases, bindToLifecycle
                        // throws and control goes to the catch below.
                        cameraProvider.unbindAll()
                        val usos = mutableListOf<androidx.camera.core.UseCase>(imageAnalyzer)
                        if (preview != null) usos.add(preview)
                        if (grabarVideo) {
                            // Asks for SD; if the device lacks it, the fallback tries the nearest
                            // higher quality first, then lower.
                            val recorder = Recorder.Builder()
                                .setQualitySelector(
                                    QualitySelector.from(
                                        Quality.SD,
                                        FallbackStrategy.higherQualityOrLowerThan(Quality.SD)
                                    )
                                )
                                .build()
                            val videoCapture = VideoCapture.withOutput(recorder)
                            usos.add(videoCapture)
                            cameraProvider.bindToLifecycle(lifecycleOwner, cameraSelector, *usos.toTypedArray())
                            // Called only after binding succeeds, so the caller receives a
                            // VideoCapture that is already attached to the camera.
                            onVideoControllerReady(videoCapture)
                        } else {
                            cameraProvider.bindToLifecycle(lifecycleOwner, cameraSelector, *usos.toTypedArray())
                            onVideoControllerReady(null)
                        }
                        android.util.Log.d("CameraIA", "Cámara iniciada (preview=$mostrarPreview, video=$grabarVideo)")
                    } catch (e: Exception) {
                        android.util.Log.e("CameraIA", "Fallo al iniciar use cases", e)
                        // Intento mínimo: solo analizador de gestos
                        try {
                            cameraProvider.unbindAll()
                            // The retry drops preview and video, and the caller is told that no
                            // video controller exists; if this also throws, onVideoControllerReady
                            // is not called for this start.
                            cameraProvider.bindToLifecycle(lifecycleOwner, cameraSelector, imageAnalyzer)
                            onVideoControllerReady(null)
                            android.util.Log.d("CameraIA", "Reintento: solo análisis de imagen")
                        } catch (e2: Exception) {
                            android.util.Log.e("CameraIA", "Tampoco se pudo iniciar solo el análisis", e2)
                        }
                    }
                }, ContextCompat.getMainExecutor(ctx))

                previewView
            },
            modifier = Modifier.fillMaxSize()
        )
    } else {
        // Shown whenever camera permission is missing, including while the request dialog is still
        // unanswered on a first launch.
        Box(modifier = Modifier.fillMaxSize().background(Color.Black), contentAlignment = Alignment.Center) {
            Text("📷 Permiso denegado", color = Color.White, fontSize = 10.sp)
        }
    }
}
