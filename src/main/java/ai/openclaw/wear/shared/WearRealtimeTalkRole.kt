/*
 * Serializable set of the two speaker roles a talk entry can have.
 */
package ai.openclaw.wear.shared

import kotlinx.serialization.Serializable

@Serializable
enum class WearRealtimeTalkRole {
  USER,
  ASSISTANT,
}
