/*
 * Serializable result: a session id plus lists of reaction summaries keyed by string.
 */
package ai.openclaw.app.gateway

import kotlinx.serialization.Serializable

@Serializable
data class SessionReactionsListResult(
  val sessionId: String,
  val reactions: Map<String, List<MessageReactionSummary>>,
)
