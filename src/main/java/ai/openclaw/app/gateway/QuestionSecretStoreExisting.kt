/*
 * Serializable update record: updatedAtMs is required, while updatedBy defaults to null and may be
 * omitted.
 */
package ai.openclaw.app.gateway

import kotlinx.serialization.Serializable

@Serializable
data class QuestionSecretStoreExisting(
  val updatedAtMs: Long,
  val updatedBy: String? = null,
)
