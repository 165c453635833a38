/*
 * Serializable scopes and update time; missing fields decode to an empty list and zero.
 */
package ai.openclaw.app.gateway

import kotlinx.serialization.Serializable

@Serializable
internal data class PersistedDeviceAuthMetadata(
  val scopes: List<String> = emptyList(),
  val updatedAtMs: Long = 0L,
)
