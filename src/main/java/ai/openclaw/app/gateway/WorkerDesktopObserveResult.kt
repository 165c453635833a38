/*
 * Holds one desktop observe result as an immutable value decoded by kotlinx.serialization.
 */
package ai.openclaw.app.gateway

import kotlinx.serialization.Serializable

/**
 * Only wsPath, expiresAtMs and control are required; omitted transport decodes as "rfb".
 */
@Serializable
data class WorkerDesktopObserveResult(
  val transport: String = "rfb",
  val wsPath: String,
  val expiresAtMs: Long,
  val control: Boolean,
  val canResize: Boolean? = null,
  val vncPassword: String? = null,
)
