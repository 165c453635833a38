/*
 * Turns image data from chat messages into Compose images. Inline base64 is decoded straight into
 * a bitmap. Artifact images are fetched through the caller's load function and decoded on a
 * dispatcher taken from a composition local. Both paths end in a Base64ImageState that ChatImage
 * renders as a size-capped image, as a fallback text on failure, or as nothing while loading.
 */
package ai.openclaw.app.ui.chat

import ai.openclaw.app.gateway.GatewayLoadedImage
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import ai.openclaw.app.i18n.nativeStringResource
import ai.openclaw.app.ui.design.ClawTheme
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.withContext

/** Where base64 image data came from. */
enum class Base64ImageSource { Inline }

/**
 * A null image with failed false means still loading; failed true means the image will not be
 * shown.
 */
data class Base64ImageState(val image: ImageBitmap?, val failed: Boolean)

/** Decodes [base64] image data (a `data:` URI prefix is skipped); null when it is no image. */
internal fun decodeBase64Bitmap(base64: String, source: Base64ImageSource): Bitmap? {
  /**
   * For a data URI, everything after the first comma is the payload; for example,
   * "data:image/png;base64,AAAA" becomes "AAAA".
   */
  val data = if (source == Base64ImageSource.Inline && base64.startsWith("data:")) base64.substringAfter(',') else base64
  return decodeImageBytes(Base64.decode(data.trim(), Base64.DEFAULT))
}

internal fun decodeImageBytes(bytes: ByteArray): Bitmap? =
  if (bytes.isEmpty()) null else BitmapFactory.decodeByteArray(bytes, 0, bytes.size)

@Composable
internal fun ChatImage(image: ImageBitmap?, failed: Boolean, description: String?) {
  when {
    // While loading (no image and not failed), nothing is drawn.
    image != null ->
      Image(
        bitmap = image,
        contentDescription = description ?: nativeStringResource("Image"),
        contentScale = ContentScale.Fit,
        modifier = Modifier.widthIn(max = 320.dp).heightIn(max = 320.dp),
      )
    failed -> Text(nativeStringResource("Image unavailable"), color = ClawTheme.colors.textMuted, style = ClawTheme.type.caption)
  }
}

/** An image sent inside the message as base64. */
@Composable
internal fun ChatInlineImage(base64: String, description: String?) {
  val state = rememberBase64ImageState(base64)
  ChatImage(state.image, state.failed, description)
}

/** An image artifact of the session, loaded from the gateway at its ticketed [path]. */
@Composable
internal fun ChatArtifactImage(path: String, description: String?, load: suspend (String) -> GatewayLoadedImage?) {
  val decodeDispatcher = LocalChatImageDecodeDispatcher.current
  // State is keyed on path, so a new path starts again from the loading state.
  val state = remember(path) { mutableStateOf(Base64ImageState(null, failed = false)) }
  LaunchedEffect(path, decodeDispatcher) {
    val image =
      try {
        // A null load result skips decoding and ends as failed; decoding runs on the supplied
        // dispatcher.
        load(path)?.let { withContext(decodeDispatcher) { decodeManagedImage(it) } }
      } catch (err: CancellationException) {
        throw err
      } catch (_: Exception) {
        null
      }
    // Success and failure both settle the state; failed is set exactly when no image came out.
    state.value = Base64ImageState(image, failed = image == null)
  }
  ChatImage(state.value.image, state.value.failed, description)
}
