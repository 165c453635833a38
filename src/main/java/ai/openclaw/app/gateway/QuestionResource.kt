/*
 * Serializable record holding a required selection plus optional viewId and userOptions, which
 * default to null when absent.
 */
package ai.openclaw.app.gateway

import kotlinx.serialization.Serializable

@Serializable
data class QuestionResource(
  val viewId: String? = null,
  val selection: String,
  val userOptions: QuestionResourceUserOptions? = null,
)
