package ai.openclaw.app.wear

import ai.openclaw.wear.shared.WearConnectionFailure
import com.google.android.gms.tasks.OnCanceledListener
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.android.gms.tasks.Task
import java.util.concurrent.Executor
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine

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
