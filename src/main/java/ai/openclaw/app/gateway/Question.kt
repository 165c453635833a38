/*
 * Holds one question, with its answer options and optional presentation, answer-format,
 * default-answer and secret-storage settings, as a value kotlinx.serialization can encode and
 * decode.
 */
package ai.openclaw.app.gateway

import kotlinx.serialization.Serializable

/**
 * Only questionId, header, question and options have no default, so decoding fails when any of
 * them is missing; every other field becomes null when it is absent.
 */
@Serializable
data class Question(
  val questionId: String,
  val header: String,
  val question: String,
  val url: String? = null,
  val options: List<QuestionOption>,
  val presentation: String? = null,
  val resource: QuestionResource? = null,
  val multiSelect: Boolean? = null,
  val answerFormat: String? = null,
  val allowEmpty: Boolean? = null,
  val defaultAnswers: List<String>? = null,
  val isOther: Boolean? = null,
  val isSecret: Boolean? = null,
  val secretStore: QuestionSecretStore? = null,
  val secretStoreExisting: QuestionSecretStoreExisting? = null,
)
