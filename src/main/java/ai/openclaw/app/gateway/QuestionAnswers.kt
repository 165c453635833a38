/*
 * Serializable wrapper holding one map from string keys to lists of strings.
 */
package ai.openclaw.app.gateway

import kotlinx.serialization.Serializable

@Serializable
data class QuestionAnswers(
  val answers: Map<String, List<String>>,
)
