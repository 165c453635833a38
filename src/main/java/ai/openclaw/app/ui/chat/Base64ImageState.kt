/*
 * Decodes a base64 image off the main thread during composition and returns the bitmap together
 * with a failure flag. The result is keyed on the string and its source: while decoding runs, or
 * if decoding fails, the image is null.
 */
package ai.openclaw.app.ui.chat

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Decode dispatcher; it is Dispatchers.Default unless a provider supplies another.
 */
val LocalChatImageDecodeDispatcher: ProvidableCompositionLocal<CoroutineDispatcher> = staticCompositionLocalOf<CoroutineDispatcher> {
  Dispatchers.Default
}

@Composable
internal fun rememberBase64ImageState(
  base64: String,
  source: Base64ImageSource = Base64ImageSource.Inline,
): Base64ImageState {
  val decodeDispatcher = LocalChatImageDecodeDispatcher.current
  // Both holders are recreated when base64 or source changes, so a bitmap decoded from earlier
  // input is not carried over.
  val image = remember(base64, source) { mutableStateOf<ImageBitmap?>(null) }
  val failed = remember(base64, source) { mutableStateOf(false) }
  // The effect also restarts when only the dispatcher changes, and then the existing holders are
  // reused.
  LaunchedEffect(base64, source, decodeDispatcher) {
    failed.value = false
    image.value =
      withContext(decodeDispatcher) {
        runCatching {
            decodeBase64Bitmap(base64, source = source)?.asImageBitmap()
          }
          .getOrNull()
      }
    // A thrown exception and a null decode result both count as failure.
    if (image.value == null) failed.value = true
  }
  return Base64ImageState(image = image.value, failed = failed.value)
}
