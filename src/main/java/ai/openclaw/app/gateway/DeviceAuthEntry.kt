package ai.openclaw.app.gateway

/** A device token the gateway issued to this device for one role, with its scopes. */
data class DeviceAuthEntry(
  val token: String,
  val scopes: List<String>,
  val updatedAtMs: Long,
)
