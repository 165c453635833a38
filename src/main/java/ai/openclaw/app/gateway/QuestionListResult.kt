/*
 * Serializable wrapper that carries a list of QuestionRecord values in questions.
 */
package ai.openclaw.app.gateway

import kotlinx.serialization.Serializable

@Serializable
data class QuestionListResult(
  val questions: List<QuestionRecord>,
)
