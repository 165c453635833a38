/*
 * On dispose, this cancels the card's pending playback intent with ChatMediaPlaybackArbiter. It
 * then releases the card's player, through the arbiter if the arbiter still holds it and directly
 * otherwise, and deletes the temp file.
 */
package ai.openclaw.app.ui.chat

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer

import java.io.File

class ChatMediaPlayerCardPlaybackDisposable(
  private val playbackIntent: MutableLongState,
  private val player: MutableState<ExoPlayer?>,
  private val tempFile: MutableState<File?>,
) : DisposableEffectResult {
  override fun dispose() {
    ChatMediaPlaybackArbiter.cancelIntent(playbackIntent.longValue)
    val disposedPlayer = player.value
    if (disposedPlayer != null) {
      val disposedFile = tempFile.value
      // The arbiter releases players it still holds; otherwise release here.
      if (!ChatMediaPlaybackArbiter.release(disposedPlayer)) {
        disposedPlayer.release()
        disposedFile?.delete()
      }
    }
    // This runs even when there is no player or the arbiter released it, so the temp file held in
    // state is still deleted.
    tempFile.value?.delete()
  }
}
