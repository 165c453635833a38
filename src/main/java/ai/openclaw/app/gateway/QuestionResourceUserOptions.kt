/*
 * Serializable options with a required kind string and an optional accept list of strings that
 * defaults to null.
 */
package ai.openclaw.app.gateway

import kotlinx.serialization.Serializable

@Serializable
data class QuestionResourceUserOptions(
  val kind: String,
  val accept: List<String>? = null,
)
