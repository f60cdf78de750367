package es.lorbezo.padelscorepro

import android.media.MediaPlayer
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

class OnDisposeLiberarMediaPlayer(
    private val mpDelegate: MutableState<MediaPlayer?>
) : DisposableEffectResult {
    override fun dispose() {
        try {
            // Stops before releasing. Any exception is ignored, so disposal never throws.
            if (mpDelegate.value?.isPlaying == true) mpDelegate.value?.stop()
            mpDelegate.value?.release()
        } catch (e: Exception) {}
    }
}
