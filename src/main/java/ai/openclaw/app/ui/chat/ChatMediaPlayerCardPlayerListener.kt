/*
 * Media card player listener that copies the player's playing flag into Compose state and clears
 * loading once the player is ready. Ended playback and errors are passed to
 * ChatMediaPlaybackArbiter. On error, if the arbiter does not release the created player, the card
 * cleans it up itself and then shows a localized unavailable message.
 */
package ai.openclaw.app.ui.chat

import ai.openclaw.app.i18n.nativeString

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer

import java.io.File

class ChatMediaPlayerCardPlayerListener internal constructor(
  private val isPlaying: MutableState<Boolean>,
  private val created: ExoPlayer,
  private val loading: MutableState<Boolean>,
  private val prepared: PreparedMediaSource,
  private val player: MutableState<ExoPlayer?>,
  private val positionMs: MutableLongState,
  private val tempFile: MutableState<File?>,
  private val error: MutableState<String?>,
) : Player.Listener {
  override fun onIsPlayingChanged(value: Boolean) {
    isPlaying.value = value
  }

  override fun onPlaybackStateChanged(playbackState: Int) {
    if (playbackState == Player.STATE_READY) {
      loading.value = false
    }
    if (playbackState == Player.STATE_ENDED) {
      // At the end of the media, the player is paused through the arbiter, not released.
      ChatMediaPlaybackArbiter.pause(created)
    }
  }

  override fun onPlayerError(playbackException: PlaybackException) {
    // A false result means the arbiter no longer held this player, so the card's own state and
    // files must be cleared here.
    if (!ChatMediaPlaybackArbiter.release(created)) {
      chatMediaPlayerCardDisposeUnclaimedPlayer(
        player, loading, isPlaying, positionMs, tempFile, created, prepared.tempFile,
      )
    }
    // The message is set whichever cleanup path ran.
    error.value = "Media unavailable".nativeString()
  }
}
