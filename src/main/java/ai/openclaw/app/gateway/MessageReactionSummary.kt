/*
 * Serializable record of an emoji, a Long count and identity entries.
 */
package ai.openclaw.app.gateway

import kotlinx.serialization.Serializable

@Serializable
data class MessageReactionSummary(
  val emoji: String,
  val count: Long,
  val identities: List<MessageReactionSummaryIdentitiesItem>,
)
