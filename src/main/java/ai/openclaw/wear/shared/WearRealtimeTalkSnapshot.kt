package ai.openclaw.wear.shared

import kotlinx.serialization.Serializable

/** A watch's realtime Talk: its gateway session, whether the model is speaking, and its failure. */
@Serializable
data class WearRealtimeTalkSnapshot(
  val attemptId: String,
  val sessionKey: String,
  val sessionId: String,
  val speaking: Boolean = false,
  val error: String? = null,
)
