package ai.openclaw.app.wear

import ai.openclaw.wear.shared.WEAR_RESPONSE_PATH
import ai.openclaw.wear.shared.WearConnectionFailure
import ai.openclaw.wear.shared.WearDecodeResult
import ai.openclaw.wear.shared.WearMessage
import android.util.Log
import com.google.android.gms.tasks.OnCanceledListener
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.android.gms.tasks.Task
import java.util.concurrent.Executor
import kotlin.coroutines.cancellation.CancellationException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Serves a watch's requests: decodes each, has [controller] answer it and sends the answer back to
 * the watch it came from, while that watch is reachable. A message that does not decode is answered
 * with its failure; a response from the watch asks nothing and gets no answer.
 */
class WearProxyBridge(
  private val controller: WearProxyController,
  private val sender: WearMessageSender,
  private val peers: WearPeerResolver,
) {
  suspend fun handleMessage(sourceNodeId: String, data: ByteArray) {
    val reply =
      when (val decoded = WearMessage.decode(data)) {
        is WearDecodeResult.Failure -> WearMessage.failure(id = "", code = "decode_failed", message = decoded.reason.name)
        is WearDecodeResult.Success -> if (decoded.message.method == null) return else controller.handle(sourceNodeId, decoded.message)
      }
    try {
      if (sourceNodeId in peers.reachableWatchNodeIds()) sender.send(sourceNodeId, WEAR_RESPONSE_PATH, reply.encode())
    } catch (err: CancellationException) {
      throw err
    } catch (err: Exception) {
      Log.w("WearProxyBridge", "Unable to answer Watch $sourceNodeId", err)
    }
  }
}

/**
 * Runs task listeners directly on the Play Services callback thread.
 */
private val directTaskExecutor = Executor { command -> command.run() }

internal fun wearConnectionFailure(
  problemCode: String?,
  status: String,
): WearConnectionFailure = when {
  problemCode == "PROTOCOL_MISMATCH" -> WearConnectionFailure.Incompatible
  // Any status that mentions "update", in any letter case, counts as incompatible. Every other
  // failure means the gateway is offline.
  status.contains("update", ignoreCase = true) -> WearConnectionFailure.Incompatible
  else -> WearConnectionFailure.GatewayOffline
}

/**
 * Each listener checks isActive, so a callback that arrives after the coroutine was cancelled is
 * dropped instead of resuming it a second time.
 */
internal suspend fun <T> Task<T>.awaitWearTask(): T = suspendCancellableCoroutine { continuation ->
  addOnSuccessListener(
    directTaskExecutor,
    OnSuccessListener { result ->
      if (continuation.isActive) continuation.resume(result)
    },
  )
  addOnFailureListener(
    directTaskExecutor,
    OnFailureListener { error ->
      if (continuation.isActive) continuation.resumeWithException(error)
    },
  )
  addOnCanceledListener(
    directTaskExecutor,
    OnCanceledListener {
      // A cancelled task resumes with an exception, so the awaiting caller never waits forever.
      if (continuation.isActive) continuation.resumeWithException(WearTaskCanceledException())
    },
  )
}
