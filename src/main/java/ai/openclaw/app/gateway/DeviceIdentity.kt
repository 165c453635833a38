/*
 * Serializable device id with base64-encoded key pair and millisecond creation time.
 */
package ai.openclaw.app.gateway

import kotlinx.serialization.Serializable

@Serializable
data class DeviceIdentity(
  val deviceId: String,
  val publicKeyRawBase64: String,
  val privateKeyPkcs8Base64: String,
  val createdAtMs: Long,
)
