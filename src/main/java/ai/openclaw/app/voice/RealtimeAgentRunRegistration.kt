/*
 * Holds the outcome of registering a run: an early completion, an error message and orphaned
 * completions.
 */
package ai.openclaw.app.voice

internal data class RealtimeAgentRunRegistration(
  val completion: RealtimeAgentCompletion?,
  val errorMessage: String?,
  val unhandled: List<RealtimeAgentUnhandledCompletion>,
)
