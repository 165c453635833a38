/*
 * Holds GitHub credential and account facts; account and accessExpiresAtMs stay raw JSON elements,
 * so their shape is not fixed here.
 */
package ai.openclaw.app.gateway

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * On decoding, a missing repositoryGrants falls back to "unknown", but every other field must be
 * present.
 */
@Serializable
data class GitHubIdentityFacts(
  val source: String,
  val credentialKind: String,
  val credentialState: String,
  val account: JsonElement,
  val gitAuthor: GitHubIdentityFactsGitAuthor,
  val evidence: String,
  val accessExpiresAtMs: JsonElement,
  val refreshState: String,
  val oauthScopes: List<String>,
  val repositoryGrants: String = "unknown",
)
