/*
 * Sleeps until 250 ms after the next expiry, or not at all if that time is already past, then
 * prunes expired approvals.
 */
package ai.openclaw.app

import kotlinx.coroutines.delay

internal suspend fun NodeRuntime.pruneExpiredExecApprovalsAfterDelay(
  nextExpiry: Long,
  now: Long,
) {
  delay((nextExpiry - now + 250L).coerceAtLeast(0L))
  pruneExpiredExecApprovals()
}
