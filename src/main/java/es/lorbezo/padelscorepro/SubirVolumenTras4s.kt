/*
 * Restores the media player to full volume after a four-second delay, if a player is set.
 */
package es.lorbezo.padelscorepro

import android.media.MediaPlayer
import androidx.compose.runtime.MutableState

internal suspend fun subirVolumenTras4s(mediaPlayer: MutableState<MediaPlayer?>) {
    kotlinx.coroutines.delay(4000)
    mediaPlayer.value?.setVolume(1.0f, 1.0f)
}
