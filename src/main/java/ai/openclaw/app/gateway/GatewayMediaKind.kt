/*
 * Gives each media kind a wire string and a byte limit for buffering.
 */
package ai.openclaw.app.gateway

enum class GatewayMediaKind(val wireValue: String, val maximumBufferedBytes: Long) {
  Image("image", 12L * 1024 * 1024),
  Audio("audio", 16L * 1024 * 1024),
  Video("video", 0L),
}
