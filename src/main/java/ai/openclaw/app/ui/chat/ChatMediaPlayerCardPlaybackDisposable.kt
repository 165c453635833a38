package ai.openclaw.app.ui.chat

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer

import java.io.File

class ChatMediaPlayerCardPlaybackDisposable(
  private val playbackIntentDelegate: MutableLongState,
  private val playerDelegate: MutableState<ExoPlayer?>,
  private val tempFileDelegate: MutableState<File?>,
) : DisposableEffectResult {
  override fun dispose() {
    // The pending playback intent is cancelled first, so the arbiter does not start this player
    // after disposal.
    ChatMediaPlaybackArbiter.cancelIntent(playbackIntentDelegate.longValue)
    val disposedPlayer = playerDelegate.value
    if (disposedPlayer != null) {
      val disposedFile = tempFileDelegate.value
      // The arbiter releases players it still holds; otherwise release here.
      if (!ChatMediaPlaybackArbiter.release(disposedPlayer)) {
        disposedPlayer.release()
        disposedFile?.delete()
      }
    }
    // The temp file is deleted whether or not a player existed.
    tempFileDelegate.value?.delete()
  }
}
