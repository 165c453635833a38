/*
 * Pairs a scope string and a configured flag with an identity kept as raw JSON.
 */
package ai.openclaw.app.gateway

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

@Serializable
data class GitHubSelectedIdentity(
  val scope: String,
  val configured: Boolean,
  val identity: JsonElement,
)
