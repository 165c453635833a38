/*
 * Splits 16-bit PCM output into frames of whole samples and estimates when playback ends by adding
 * each chunk's length, played at 24 kHz, to the later of its delivery time and the current
 * deadline.
 */
package ai.openclaw.app.wear

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull

private const val PCM_16_BYTES = 2

internal fun chunkWearRealtimeOutput(
  payload: ByteArray,
  maxFrameBytes: Int = 8192,
): List<ByteArray> {
  require(maxFrameBytes > 0 && maxFrameBytes % PCM_16_BYTES == 0)
  require(payload.size % PCM_16_BYTES == 0)
  // Step offsets are 0, maxFrameBytes, 2×maxFrameBytes and so on, and the last frame takes
  // whatever remains, so an empty payload yields an empty list.
  return payload.indices
    .step(maxFrameBytes)
    .map { offset -> payload.copyOfRange(offset, minOf(offset + maxFrameBytes, payload.size)) }
}

internal fun advanceWearRealtimePlaybackDeadline(
  currentEndsAtMillis: Long,
  deliveredAtMillis: Long,
  audioByteCount: Int,
): Long {
  require(audioByteCount >= 0 && audioByteCount % PCM_16_BYTES == 0)
  val sampleCount = audioByteCount / PCM_16_BYTES
  // Output PCM is played at 24 kHz.
  val durationMillis =
    ((sampleCount * 1_000L) / 24_000L)
      .coerceAtLeast(1L)
  // For example, 8192 bytes are 4096 samples, or 170 ms after integer division; if delivery comes
  // after the old deadline, timing restarts from delivery.
  return maxOf(deliveredAtMillis, currentEndsAtMillis) + durationMillis
}

internal fun JsonElement.asBooleanOrNull(): Boolean? = (this as? JsonPrimitive)?.booleanOrNull
