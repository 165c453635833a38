/*
 * Loads the most recently added images from MediaStore and decodes each one. It shrinks each to
 * maxWidth, keeping the aspect ratio, and returns the JPEG bytes as Base64 with a capture time.
 * Images that cannot be opened or decoded are skipped, so fewer than limit may come back.
 */
package ai.openclaw.app.node

import android.content.ContentUris
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.provider.MediaStore
import android.util.Base64
import java.io.ByteArrayOutputStream
import java.time.Instant

/** The newest photos of the phone's library (MediaStore), as JPEG scaled to fit [maxWidth]. */
internal class AndroidPhotoSource(private val context: Context) {
  fun latest(limit: Int, maxWidth: Int, quality: Int): List<EncodedPhotoPayload> {
    val projection = arrayOf(MediaStore.Images.Media._ID, MediaStore.Images.Media.DATE_TAKEN, MediaStore.Images.Media.DATE_ADDED)
    val rows =
      context.contentResolver.query(
        MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
        projection,
        null,
        null,
        "${MediaStore.Images.Media.DATE_ADDED} DESC",
      )?.use { cursor ->
        buildList {
          // Stops after limit rows; a limit of zero or less reads none.
          while (size < limit && cursor.moveToNext()) {
            // DATE_TAKEN is in milliseconds, DATE_ADDED in seconds.
            val takenMs = if (cursor.isNull(1)) cursor.getLong(2) * 1000 else cursor.getLong(1)
            add(cursor.getLong(0) to takenMs)
          }
        }
      }.orEmpty()
    return rows.mapNotNull { (id, takenMs) ->
      val uri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id)
      val bitmap = context.contentResolver.openInputStream(uri)?.use(BitmapFactory::decodeStream) ?: return@mapNotNull null
      val scaled =
        if (bitmap.width > maxWidth) {
          // Height scales by the same ratio in Long arithmetic: 4000x3000 at maxWidth 1000 gives
          // 750, while a 1000x1 image at 100 would give 0, which is raised to 1.
          Bitmap.createScaledBitmap(bitmap, maxWidth, (bitmap.height.toLong() * maxWidth / bitmap.width).toInt().coerceAtLeast(1), true)
        } else {
          bitmap
        }
      val bytes = ByteArrayOutputStream().also { scaled.compress(Bitmap.CompressFormat.JPEG, quality, it) }.toByteArray()
      // createdAt is the ISO-8601 form of the capture time.
      EncodedPhotoPayload(
        format = "jpeg",
        base64 = Base64.encodeToString(bytes, Base64.NO_WRAP),
        width = scaled.width,
        height = scaled.height,
        createdAt = Instant.ofEpochMilli(takenMs).toString(),
      )
    }
  }
}
