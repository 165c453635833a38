/*
 * Holds either a decoded WearMessage or the reason decoding failed.
 */
package ai.openclaw.wear.shared

sealed interface WearDecodeResult {
  data class Success(val message: WearMessage) : WearDecodeResult
  data class Failure(val reason: WearDecodeFailureReason) : WearDecodeResult
}
