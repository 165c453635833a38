/*
 * Holds what one cache eviction lost: completions to report and calls to fail.
 */
package ai.openclaw.app.voice

internal data class RealtimeAgentCacheOverflow(
  val unhandled: List<RealtimeAgentUnhandledCompletion>,
  val failedCalls: List<RealtimeAgentPendingCall>,
)
