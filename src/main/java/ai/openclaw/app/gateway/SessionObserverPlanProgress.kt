/*
 * Serializable record of two Long counts, completed and total, describing plan progress.
 */
package ai.openclaw.app.gateway

import kotlinx.serialization.Serializable

@Serializable
data class SessionObserverPlanProgress(
  val completed: Long,
  val total: Long,
)
