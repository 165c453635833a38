/*
 * Serializable entry with a required id; label defaults to null when absent.
 */
package ai.openclaw.app.gateway

import kotlinx.serialization.Serializable

@Serializable
data class MessageReactionSummaryIdentitiesItem(
  val id: String,
  val label: String? = null,
)
