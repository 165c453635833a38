package ai.openclaw.app.ui.chat

import ai.openclaw.app.gateway.GatewayLoadedMedia
import ai.openclaw.app.gateway.GatewayMediaKind
import ai.openclaw.app.i18n.nativeString
import ai.openclaw.app.i18n.nativeStringResource
import ai.openclaw.app.ui.design.ClawTheme
import android.content.Context
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.media3.common.MediaItem
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.exoplayer.source.ProgressiveMediaSource
import java.io.File
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * One media player plays at a time: starting a card's player releases the one that played before.
 * Runs on the main thread, as the cards do.
 */
object ChatMediaPlaybackArbiter {
  private val claims = ChatMediaPlaybackClaims<ExoPlayer>(pause = { it.pause() }, release = { it.release() })
  private val activeState = mutableStateOf<ExoPlayer?>(null)
  private var lastIntent = 0L
  private var pendingIntent = 0L

  /** The player that holds the claim, as Compose state. */
  val active: ExoPlayer? get() = activeState.value

  /** A new play intent, which replaces any pending one. */
  fun newIntent(): Long = (++lastIntent).also { pendingIntent = it }

  fun cancelIntent(intent: Long) {
    if (pendingIntent == intent) pendingIntent = 0L
  }

  /** Plays [player] for [intent] unless the intent was cancelled or replaced; true when it plays. */
  fun play(player: ExoPlayer, intent: Long): Boolean {
    if (intent != pendingIntent) return false
    pendingIntent = 0L
    claims.claim(player)
    activeState.value = claims.active
    player.play()
    return true
  }

  fun pause(player: ExoPlayer) = claims.pauseIf { it === player }

  /** Releases [player] when it holds the claim; false when it did not. */
  fun release(player: ExoPlayer): Boolean =
    claims.releaseIf { it === player }.also { activeState.value = claims.active }
}

/** The source a card's player plays, and the temp file it reads from (for buffered media). */
class PreparedMediaSource(val mediaSource: MediaSource, val tempFile: File?)

/** Builds the player's source: buffered bytes go through a temp file, streamed media is fetched with its headers. */
internal suspend fun prepareChatMediaSource(context: Context, media: GatewayLoadedMedia): PreparedMediaSource =
  when (media) {
    is GatewayLoadedMedia.Buffered -> {
      val file = withContext(Dispatchers.IO) {
        File.createTempFile("chat-media", null, context.cacheDir).apply { writeBytes(media.bytes) }
      }
      PreparedMediaSource(
        ProgressiveMediaSource.Factory(DefaultDataSource.Factory(context)).createMediaSource(MediaItem.fromUri(Uri.fromFile(file))),
        file,
      )
    }
    is GatewayLoadedMedia.Streaming ->
      PreparedMediaSource(
        ProgressiveMediaSource.Factory(DefaultHttpDataSource.Factory().setDefaultRequestProperties(media.headers))
          .createMediaSource(MediaItem.fromUri(media.url)),
        null,
      )
  }

/** Releases a player the arbiter does not hold, resets the card's state and deletes its temp file. */
internal fun chatMediaPlayerCardDisposeUnclaimedPlayer(
  playerState: MutableState<ExoPlayer?>,
  loadingState: MutableState<Boolean>,
  isPlayingState: MutableState<Boolean>,
  positionMsState: MutableLongState,
  tempFileState: MutableState<File?>,
  player: ExoPlayer,
  tempFile: File?,
) {
  player.release()
  if (playerState.value === player) playerState.value = null
  loadingState.value = false
  isPlayingState.value = false
  positionMsState.longValue = 0L
  tempFile?.delete()
  if (tempFileState.value == tempFile) tempFileState.value = null
}

/**
 * An audio or video artifact of the session at its ticketed [path]: the first play loads it and
 * builds the player; playing takes the one-player claim from any other card.
 */
@Composable
internal fun ChatMediaPlayerCard(
  path: String,
  kind: GatewayMediaKind,
  label: String,
  load: suspend (String, GatewayMediaKind, Boolean) -> GatewayLoadedMedia?,
) {
  val context = LocalContext.current
  val lifecycleOwner = LocalLifecycleOwner.current
  val scope = rememberCoroutineScope()
  val player = remember { mutableStateOf<ExoPlayer?>(null) }
  val loading = remember { mutableStateOf(false) }
  val isPlaying = remember { mutableStateOf(false) }
  val positionMs = remember { mutableLongStateOf(0L) }
  val tempFile = remember { mutableStateOf<File?>(null) }
  val error = remember { mutableStateOf<String?>(null) }
  val playbackIntent = remember { mutableLongStateOf(0L) }
  DisposableEffect(path) { ChatMediaPlayerCardPlaybackDisposable(playbackIntent, player, tempFile) }
  DisposableEffect(lifecycleOwner) {
    val observer = LifecycleEventObserver { _, event ->
      if (event == Lifecycle.Event.ON_STOP) player.value?.let(ChatMediaPlaybackArbiter::pause)
    }
    lifecycleOwner.lifecycle.addObserver(observer)
    ChatMediaPlayerCardObserverDisposable(lifecycleOwner, observer)
  }
  val current = player.value
  // A player released by another card's claim no longer plays here.
  val playing = isPlaying.value && current != null && ChatMediaPlaybackArbiter.active === current

  fun start() {
    val intent = ChatMediaPlaybackArbiter.newIntent()
    playbackIntent.longValue = intent
    val held = player.value?.takeIf { ChatMediaPlaybackArbiter.active === it }
    if (held != null) {
      ChatMediaPlaybackArbiter.play(held, intent)
      return
    }
    player.value?.let { released -> chatMediaPlayerCardDisposeUnclaimedPlayer(player, loading, isPlaying, positionMs, tempFile, released, tempFile.value) }
    loading.value = true
    error.value = null
    scope.launch {
      val prepared =
        try {
          load(path, kind, false)?.let { prepareChatMediaSource(context, it) }
        } catch (err: CancellationException) {
          throw err
        } catch (_: Exception) {
          null
        }
      if (prepared == null) {
        loading.value = false
        error.value = "Media unavailable".nativeString()
        return@launch
      }
      val created = ExoPlayer.Builder(context).build()
      created.addListener(ChatMediaPlayerCardPlayerListener(isPlaying, created, loading, prepared, player, positionMs, tempFile, error))
      created.setMediaSource(prepared.mediaSource)
      created.prepare()
      player.value = created
      tempFile.value = prepared.tempFile
      ChatMediaPlaybackArbiter.play(created, intent)
    }
  }

  Row(
    verticalAlignment = Alignment.CenterVertically,
    modifier = Modifier.background(ClawTheme.colors.surfaceRaised, RoundedCornerShape(12.dp)).padding(horizontal = 8.dp),
  ) {
    Text(label, style = ClawTheme.type.body, modifier = Modifier.padding(end = 8.dp))
    if (playing) {
      TextButton(onClick = { current?.let(ChatMediaPlaybackArbiter::pause) }) { Text(nativeStringResource("Pause")) }
    } else {
      TextButton(onClick = ::start, enabled = !loading.value) { Text(nativeStringResource("Play")) }
    }
    error.value?.let { Text(it, color = ClawTheme.colors.warning, style = ClawTheme.type.caption) }
  }
}
