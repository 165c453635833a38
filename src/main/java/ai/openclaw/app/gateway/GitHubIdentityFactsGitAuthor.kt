/*
 * Holds a git author's name and email as raw, unparsed JSON values.
 */
package ai.openclaw.app.gateway

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

@Serializable
data class GitHubIdentityFactsGitAuthor(
  val name: JsonElement,
  val email: JsonElement,
)
