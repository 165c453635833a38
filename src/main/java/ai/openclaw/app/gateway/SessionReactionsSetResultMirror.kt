/*
 * Serializable mirror status string with an optional reason that defaults to null when omitted.
 */
package ai.openclaw.app.gateway

import kotlinx.serialization.Serializable

@Serializable
internal data class SessionReactionsSetResultMirror(
  val status: String,
  val reason: String? = null,
)
