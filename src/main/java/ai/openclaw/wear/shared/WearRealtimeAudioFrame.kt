package ai.openclaw.wear.shared

import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream

private const val MAX_WEAR_REALTIME_FRAME_BYTES = 64 * 1024

/** The tag of a frame on a realtime Talk channel. */
enum class WearRealtimeAudioFrameType(val wireValue: Int) {
  /** Watch microphone PCM16, 16 kHz mono. */
  INPUT_PCM(1),
  /** Model output PCM16, 24 kHz mono. */
  OUTPUT_PCM(2),
  /** Drop the output not yet played. */
  CLEAR_OUTPUT(3),
}

class WearRealtimeAudioFrame(val type: WearRealtimeAudioFrameType, val payload: ByteArray)

/** Writes one frame: its tag byte, the payload's length (4 bytes, big-endian), then the payload. */
fun writeWearRealtimeFrame(output: OutputStream, type: WearRealtimeAudioFrameType, payload: ByteArray) {
  DataOutputStream(output).run {
    writeByte(type.wireValue)
    writeInt(payload.size)
    write(payload)
    flush()
  }
}

/** Reads the next frame, or null at the end of the stream. */
fun readWearRealtimeFrame(input: InputStream): WearRealtimeAudioFrame? {
  val tag = input.read()
  if (tag < 0) return null
  val data = DataInputStream(input)
  val size = data.readInt()
  if (size !in 0..MAX_WEAR_REALTIME_FRAME_BYTES) throw IOException("Realtime frame of $size bytes")
  val type = WearRealtimeAudioFrameType.entries.firstOrNull { it.wireValue == tag } ?: throw IOException("Unknown realtime frame $tag")
  return WearRealtimeAudioFrame(type, ByteArray(size).also(data::readFully))
}
