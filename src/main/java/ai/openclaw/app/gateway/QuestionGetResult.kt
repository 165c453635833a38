/*
 * Serializable wrapper that carries exactly one QuestionRecord in its question property.
 */
package ai.openclaw.app.gateway

import kotlinx.serialization.Serializable

@Serializable
data class QuestionGetResult(
  val question: QuestionRecord,
)
