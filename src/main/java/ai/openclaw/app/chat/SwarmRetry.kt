package ai.openclaw.app.chat

import kotlinx.coroutines.delay

/**
 * Retries swarm session discovery after a delay.
 */
internal suspend fun ChatController.runSwarmRetry(
  delayMs: Long,
  lease: ChatController.SwarmRefreshLease,
  attempt: Int,
) {
  // Suspends without blocking, so cancelling the caller ends the retry before the next fetch.
  delay(delayMs)
  // The follow-up fetch stays bound to the same refresh lease.
  fetchSwarmSessions(lease, attempt + 1)
}
