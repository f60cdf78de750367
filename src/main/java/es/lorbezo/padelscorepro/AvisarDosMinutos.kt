/*
 * Lowers the media player to 15% volume, speaks a time warning, and restores full volume 3.5
 * seconds later.
 */
package es.lorbezo.padelscorepro

import android.media.MediaPlayer
import androidx.compose.runtime.MutableState

internal suspend fun avisarDosMinutos(
    hablar: (String) -> Unit,
    mediaPlayer: MutableState<MediaPlayer?>
) {
    mediaPlayer.value?.setVolume(0.15f, 0.15f)
    hablar("Dos minutos y medio restantes.")
    kotlinx.coroutines.delay(3500)
    mediaPlayer.value?.setVolume(1.0f, 1.0f)
}
