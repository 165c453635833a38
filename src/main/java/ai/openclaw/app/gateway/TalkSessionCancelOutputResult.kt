/*
 * Holds a required ok flag plus status and turnId, which decode as null when absent.
 */
package ai.openclaw.app.gateway

import kotlinx.serialization.Serializable

@Serializable
data class TalkSessionCancelOutputResult(
  val ok: Boolean,
  val status: String? = null,
  val turnId: String? = null,
)
