/*
 * Serializable record with required type and id; label, avatar URL and free-form JSON identity
 * default to null when omitted.
 */
package ai.openclaw.app.gateway

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

@Serializable
data class SessionReactionEventActor(
  val type: String,
  val id: String,
  val label: String? = null,
  val avatarUrl: String? = null,
  val identity: JsonElement? = null,
)
