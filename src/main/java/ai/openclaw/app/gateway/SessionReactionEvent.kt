/*
 * Serializable event for one emoji reaction on a message, carrying session, agent and message
 * identifiers, the acting party and a list of reaction summaries.
 */
package ai.openclaw.app.gateway

import kotlinx.serialization.Serializable

@Serializable
data class SessionReactionEvent(
  val sessionKey: String,
  val agentId: String,
  val sessionId: String,
  val messageId: String,
  val emoji: String,
  val action: String,
  val actor: SessionReactionEventActor,
  val reactions: List<MessageReactionSummary>,
)
