/*
 * Serializable parameters with a required session key and an optional agent id that defaults to
 * null.
 */
package ai.openclaw.app.gateway

import kotlinx.serialization.Serializable

@Serializable
data class SessionReactionsListParams(
  val sessionKey: String,
  val agentId: String? = null,
)
