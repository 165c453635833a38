/*
 * Carries a session's observer digest as a serializable value, keyed by sessionKey and stamped
 * with a revision and update time.
 */
package ai.openclaw.app.gateway

import kotlinx.serialization.Serializable

/**
 * Decoding fails if sessionKey, revision, updatedAt, headline or health is absent, while each
 * nullable field falls back to null when missing.
 */
@Serializable
data class SessionObserverDigest(
  val sessionKey: String,
  val agentId: String? = null,
  val sessionId: String? = null,
  val lifecycleRevision: String? = null,
  val runId: String? = null,
  val revision: Long,
  val updatedAt: Long,
  val headline: String,
  val assessment: String? = null,
  val health: String,
  val planProgress: SessionObserverPlanProgress? = null,
)
