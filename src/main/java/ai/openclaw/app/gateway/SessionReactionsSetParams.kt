/*
 * Serializable parameters naming a session key, message and emoji, where agentId and remove
 * default to null.
 */
package ai.openclaw.app.gateway

import kotlinx.serialization.Serializable

@Serializable
data class SessionReactionsSetParams(
  val sessionKey: String,
  val agentId: String? = null,
  val messageId: String,
  val emoji: String,
  val remove: Boolean? = null,
)
