/*
 * Pairs raw image bytes with their MIME type as one value.
 */
package ai.openclaw.app.gateway

data class GatewayLoadedImage(
  val bytes: ByteArray,
  val mimeType: String,
)
