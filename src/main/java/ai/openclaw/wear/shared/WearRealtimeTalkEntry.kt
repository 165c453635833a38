/*
 * Serializable record of one talk message: its id, speaker role, text, and its streaming,
 * truncation and revision state.
 */
package ai.openclaw.wear.shared

import kotlinx.serialization.Serializable

@Serializable
data class WearRealtimeTalkEntry(
  val id: String,
  val role: WearRealtimeTalkRole,
  val text: String,
  val streaming: Boolean = false,
  val textTruncated: Boolean = false,
  val fullTextAvailable: Boolean = false,
  val textRevision: Long = 0,
)
