/*
 * Serializable holder for a message id and its reaction summaries, plus an optional mirror that
 * defaults to null when missing.
 */
package ai.openclaw.app.gateway

import kotlinx.serialization.Serializable

@Serializable
internal data class SessionReactionsSetResult(
  val messageId: String,
  val reactions: List<MessageReactionSummary>,
  val mirror: SessionReactionsSetResultMirror? = null,
)
