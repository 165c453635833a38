/*
 * Renders the decor view of the active permission-requester host into a bitmap on the main thread,
 * within the caller's timeout. It shrinks the bitmap to maxWidth when it is wider, keeping the
 * aspect ratio. The result is PNG, Base64-encoded and returned as JSON of EncodedPhotoPayload.
 */
package ai.openclaw.app

import ai.openclaw.app.node.EncodedPhotoPayload
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.util.Base64
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.intOrNull

/**
 * Takes a screenshot of the app's foreground window (the activity the permission requester tracks)
 * as PNG, scaled to fit the params' `maxWidth`; answers the payload of an [EncodedPhotoPayload].
 */
internal class ScreenshotRequester(private val app: Context) : suspend (String, String, Long) -> String {
  override suspend fun invoke(method: String, paramsJson: String, timeoutMs: Long): String {
    // Unparseable params count as none, so no width limit applies.
    val params = runCatching { Json.parseToJsonElement(paramsJson) as? JsonObject }.getOrNull()
    // Zero or negative widths are ignored.
    val maxWidth = (params?.get("maxWidth") as? JsonPrimitive)?.intOrNull?.takeIf { it > 0 }
    val payload =
      withTimeout(timeoutMs) {
        // Views must be drawn on the main thread.
        withContext(Dispatchers.Main) {
          val view = (app as? NodeApp)?.permissionRequester?.activeActivityHost?.value?.activity?.window?.decorView
            ?: throw IllegalStateException("$method: no screen in the foreground")
          // A view not yet laid out has width or height 0, and Bitmap.createBitmap rejects zero
          // sizes.
          val bitmap = Bitmap.createBitmap(view.width.coerceAtLeast(1), view.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
          view.draw(Canvas(bitmap))
          val scaled =
            if (maxWidth != null && bitmap.width > maxWidth) {
              // 1080x2400 with maxWidth 540 gives 2400*540/1080 = 1200. The Long product keeps
              // large sizes from overflowing Int.
              Bitmap.createScaledBitmap(bitmap, maxWidth, (bitmap.height.toLong() * maxWidth / bitmap.width).toInt().coerceAtLeast(1), true)
            } else {
              bitmap
            }
          // PNG is lossless, so the quality value of 100 has no effect on the output.
          val bytes = ByteArrayOutputStream().also { scaled.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
          EncodedPhotoPayload("png", Base64.encodeToString(bytes, Base64.NO_WRAP), scaled.width, scaled.height)
        }
      }
    // withTimeout throws a cancellation if drawing exceeds timeoutMs, so nothing is returned then.
    return Json.encodeToString(EncodedPhotoPayload.serializer(), payload)
  }
}
