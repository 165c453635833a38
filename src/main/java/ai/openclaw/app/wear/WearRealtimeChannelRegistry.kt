package ai.openclaw.app.wear

import ai.openclaw.wear.shared.WEAR_REALTIME_CHANNEL_PATH
import ai.openclaw.wear.shared.WearRealtimeAudioFrameType
import ai.openclaw.wear.shared.readWearRealtimeFrame
import ai.openclaw.wear.shared.writeWearRealtimeFrame
import com.google.android.gms.wearable.ChannelClient
import java.io.IOException
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * The watches' realtime Talk channels. Each channel (path [WEAR_REALTIME_CHANNEL_PATH] + attempt id)
 * owns its attempt under a new generation: its microphone frames go to `appendAudio`, output frames
 * go back on it, and when it ends the attempt is stopped (`stopAttempt`) and the channel closed. A
 * channel reopened for the same attempt takes it over; the old one closes and the Talk goes on. A
 * watch opens one channel at a time.
 */
class WearRealtimeChannelRegistry(
  private val transport: WearRealtimeChannelTransport,
  internal val cleanupScope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO),
  internal val retireCallbackTimeoutMillis: Long = 2_000L,
) {
  inner class Connection internal constructor(
    val channel: ChannelClient.Channel,
    val owner: WearRealtimeAttemptOwner,
    private val stopAttempt: suspend (WearRealtimeAttemptOwner) -> Unit,
  ) {
    /** True once the channel's streams are open; false when it retired first. */
    val activation = CompletableDeferred<Boolean>()
    val retirementComplete = CompletableDeferred<Unit>()
    @Volatile internal var resources: WearRealtimeChannelResources? = null
    internal val writeLock = Mutex()
    private val closeLock = Mutex()
    private var closed = false

    /** Closes the channel; a call after an interrupted one closes it again. */
    suspend fun close(transport: WearRealtimeChannelTransport) {
      closeLock.withLock {
        if (closed) return
        resources?.let { transport.close(channel, it) }
        closed = true
      }
    }

    suspend fun stopTalk(owner: WearRealtimeAttemptOwner) = stopAttempt(owner)
  }

  internal val lifecycleMutex = Mutex()
  private val openingSlots = mutableSetOf<String>()
  private val connections = mutableMapOf<WearRealtimeAttemptKey, Connection>()
  private var nextGeneration = 0L

  fun accept(
    channel: ChannelClient.Channel,
    appendAudio: suspend (WearRealtimeAttemptOwner, ByteArray) -> Unit,
    stopAttempt: suspend (WearRealtimeAttemptOwner) -> Unit,
  ) {
    cleanupScope.launch { serve(channel, appendAudio, stopAttempt) }
  }

  /** True while [owner]'s channel is the open one of its attempt. */
  suspend fun isCurrent(owner: WearRealtimeAttemptOwner): Boolean =
    connectionOf(owner)?.activation?.await() == true

  /** Sends one frame to the watch on [owner]'s channel; throws when the channel is no longer current. */
  internal suspend fun sendWatchFrame(owner: WearRealtimeAttemptOwner, type: WearRealtimeAudioFrameType, payload: ByteArray) {
    val connection = connectionOf(owner)?.takeIf { it.activation.await() } ?: throw IOException("Watch Talk channel closed")
    val output = connection.resources?.output ?: throw IOException("Watch Talk channel closed")
    connection.writeLock.withLock { withContext(Dispatchers.IO) { writeWearRealtimeFrame(output, type, payload) } }
  }

  internal fun releaseOpeningSlotLocked(nodeId: String) {
    openingSlots.remove(nodeId)
  }

  private suspend fun connectionOf(owner: WearRealtimeAttemptOwner): Connection? =
    lifecycleMutex.withLock { connections[WearRealtimeAttemptKey(owner.nodeId, owner.attemptId)]?.takeIf { it.owner == owner } }

  private suspend fun serve(
    channel: ChannelClient.Channel,
    appendAudio: suspend (WearRealtimeAttemptOwner, ByteArray) -> Unit,
    stopAttempt: suspend (WearRealtimeAttemptOwner) -> Unit,
  ) {
    val attemptId = channel.path.takeIf { it.startsWith(WEAR_REALTIME_CHANNEL_PATH) }?.removePrefix(WEAR_REALTIME_CHANNEL_PATH)
    var previous: Connection? = null
    val connection =
      lifecycleMutex.withLock {
        if (attemptId.isNullOrBlank() || !openingSlots.add(channel.nodeId)) return@withLock null
        val key = WearRealtimeAttemptKey(channel.nodeId, attemptId)
        val claim = claimLocked(channel.nodeId, attemptId)
        if (!claim.newlyAcquired) previous = connections[key]
        Connection(channel, claim.owner, stopAttempt).also { connections[key] = it }
      }
    if (connection == null) {
      runCatching { transport.close(channel, transport.open(channel)) }
      return
    }
    try {
      previous?.let { retireConnection(it, null, transport) }
      connection.resources = transport.open(channel)
      connection.activation.complete(true)
    } catch (err: Throwable) {
      retire(connection)
      if (err is CancellationException) throw err
      return
    } finally {
      releaseOpeningSlot(channel)
    }
    try {
      val input = connection.resources!!.input
      while (true) {
        val frame = withContext(Dispatchers.IO) { readWearRealtimeFrame(input) } ?: break
        if (frame.type == WearRealtimeAudioFrameType.INPUT_PCM && isCurrent(connection.owner)) appendAudio(connection.owner, frame.payload)
      }
    } catch (err: IOException) {
      // The channel broke; it retires like one the watch closed.
    } finally {
      retire(connection)
    }
  }

  private fun claimLocked(nodeId: String, attemptId: String): WearRealtimeChannelClaim {
    val owner = WearRealtimeAttemptOwner(nodeId, attemptId, ++nextGeneration)
    return WearRealtimeChannelClaim(owner, newlyAcquired = connections[WearRealtimeAttemptKey(nodeId, attemptId)] == null)
  }

  /** Retires [connection] and stops its attempt, unless a newer channel took the attempt over. */
  private suspend fun retire(connection: Connection) {
    val current = lifecycleMutex.withLock { connections.remove(WearRealtimeAttemptKey(connection.owner.nodeId, connection.owner.attemptId), connection) }
    if (current) withContext(NonCancellable) { retireConnection(connection, connection.owner, transport) }
  }
}
