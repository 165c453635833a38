package ai.openclaw.app.chat

import java.io.File
import java.io.RandomAccessFile
import kotlin.text.Charsets

const val VOICE_NOTE_MIME_TYPE = "audio/mp4"

const val VOICE_NOTE_MAX_DURATION_MS = 180_000L

const val VOICE_NOTE_MAX_BYTES = 3_500_000L

// Overwrites the major brand of a leading "ftyp" box with "M4A ".
fun normalizeM4aContainerBrand(file: File) {
  RandomAccessFile(file, "rw").use { raf ->
    if (raf.length() < 12L) return

    raf.seek(4)
    val boxType = ByteArray(4)
    raf.readFully(boxType)
    if (!boxType.contentEquals("ftyp".toByteArray(Charsets.US_ASCII))) return

    // The brand sits at offset 8.
    raf.seek(8)
    raf.write("M4A ".toByteArray(Charsets.US_ASCII))
  }
}
