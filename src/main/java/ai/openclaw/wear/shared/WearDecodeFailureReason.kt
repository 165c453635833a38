/*
 * Lists the reasons a decode can fail, carried by WearDecodeResult.Failure.
 */
package ai.openclaw.wear.shared

enum class WearDecodeFailureReason {
  Empty,
  TooLarge,
  TooDeep,
  Malformed,
  UnsupportedVersion,
  InvalidEnvelope,
}
