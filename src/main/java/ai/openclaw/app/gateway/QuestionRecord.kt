/*
 * Carries a list of questions with optional agent, session and run keys, timestamps, a status and
 * optional answers.
 */
package ai.openclaw.app.gateway

import kotlinx.serialization.Serializable

/**
 * Fields defaulting to null may be left out of input being decoded.
 */
@Serializable
data class QuestionRecord(
  val id: String,
  val questions: List<Question>,
  val agentId: String? = null,
  val sessionKey: String? = null,
  val runId: String? = null,
  val createdAtMs: Long,
  val expiresAtMs: Long,
  val status: String,
  val answers: QuestionAnswers? = null,
  val resolvedBy: String? = null,
)
