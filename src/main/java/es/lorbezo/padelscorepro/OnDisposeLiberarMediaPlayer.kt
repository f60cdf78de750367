/*
 * Compose dispose handler that stops the media player if it is playing and then releases it,
 * ignoring any exception raised while doing so.
 */
package es.lorbezo.padelscorepro

import android.media.MediaPlayer
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

class OnDisposeLiberarMediaPlayer(
    private val mediaPlayer: MutableState<MediaPlayer?>
) : DisposableEffectResult {
    override fun dispose() {
        try {
            if (mediaPlayer.value?.isPlaying == true) mediaPlayer.value?.stop()
            mediaPlayer.value?.release()
        } catch (e: Exception) {}
    }
}
