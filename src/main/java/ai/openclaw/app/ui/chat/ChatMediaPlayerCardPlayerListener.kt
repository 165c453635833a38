package ai.openclaw.app.ui.chat

import ai.openclaw.app.i18n.nativeString

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer

import java.io.File

class ChatMediaPlayerCardPlayerListener internal constructor(
  private val isPlayingDelegate: MutableState<Boolean>,
  private val created: ExoPlayer,
  private val loadingDelegate: MutableState<Boolean>,
  private val prepared: PreparedMediaSource,
  private val playerDelegate: MutableState<ExoPlayer?>,
  private val positionMsDelegate: MutableLongState,
  private val tempFileDelegate: MutableState<File?>,
  private val errorDelegate: MutableState<String?>,
) : Player.Listener {
  override fun onIsPlayingChanged(value: Boolean) {
    isPlayingDelegate.value = value
  }

  override fun onPlaybackStateChanged(playbackState: Int) {
    if (playbackState == Player.STATE_READY) {
      // Loading clears only at READY; later buffering never sets it back to true.
      loadingDelegate.value = false
    }
    if (playbackState == Player.STATE_ENDED) {
      // Ended playback is paused through the arbiter, which keeps its claim instead of releasing
      // it.
      ChatMediaPlaybackArbiter.pause(created)
    }
  }

  override fun onPlayerError(playbackException: PlaybackException) {
    // If the arbiter no longer holds this player, the card disposes of it and its temp file
    // itself.
    if (!ChatMediaPlaybackArbiter.release(created)) {
      chatMediaPlayerCardDisposeUnclaimedPlayer(
        playerDelegate, loadingDelegate, isPlayingDelegate, positionMsDelegate, tempFileDelegate, created, prepared.tempFile,
      )
    }
    errorDelegate.value = "Media unavailable".nativeString()
  }
}
