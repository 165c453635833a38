/*
 * Groups the connection display, a nullable server string and the capture mode into one value with
 * structural equality.
 */
package ai.openclaw.app

internal data class VoiceNotificationBase(
  val connection: GatewayConnectionDisplay,
  val server: String?,
  val mode: VoiceCaptureMode,
)
