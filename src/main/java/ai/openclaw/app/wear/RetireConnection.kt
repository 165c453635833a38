package ai.openclaw.app.wear

import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

internal suspend fun WearRealtimeChannelRegistry.retireConnection(
  connection: WearRealtimeChannelRegistry.Connection,
  owner: WearRealtimeAttemptOwner?,
  transport: WearRealtimeChannelTransport,
) {
  try {
    // Settle activation as false first so anything awaiting it stops expecting this connection.
    connection.activation.complete(false)
    owner?.let {
      // Launched in cleanupScope, so stopTalk keeps running after the timeout stops waiting.
      val stopJob = cleanupScope.launch { retireStopTalk(connection, it) }
      withTimeoutOrNull(retireCallbackTimeoutMillis) { retireJoinStopJob(stopJob) }
    }
    // Wait a bounded time for the transport to close; if it does not, close it
    // in the background instead.
    val closedWithinHandoff =
      withTimeoutOrNull(retireCallbackTimeoutMillis) {
        retireClosedWithinHandoff(connection, transport)
      } == true
    if (!closedWithinHandoff) {
      cleanupScope.launch { retireCloseTransport(connection, transport) }
    }
  } finally {
    // Signalled even if a step above throws, so retirement waiters never hang.
    connection.retirementComplete.complete(Unit)
  }
}
