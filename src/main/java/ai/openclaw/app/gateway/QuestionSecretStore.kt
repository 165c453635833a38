/*
 * Serializable record of a secret store's name and kind; allowedHosts and reason default to null,
 * so input may omit them.
 */
package ai.openclaw.app.gateway

import kotlinx.serialization.Serializable

@Serializable
data class QuestionSecretStore(
  val name: String,
  val kind: String,
  val allowedHosts: List<String>? = null,
  val reason: String? = null,
)
