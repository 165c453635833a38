/*
 * Fetches a cited link's /favicon.ico through a SafeWebFetcher, with a fixed list of image types
 * and a 64 KiB cap. ChatSourceFavicon decodes the image off the main thread and shows it at 16 dp,
 * and shows nothing while it loads or after any failure.
 */
package ai.openclaw.app.ui.chat

import ai.openclaw.app.gateway.GatewayLoadedImage
import ai.openclaw.app.gateway.GatewaySourcePreviewConfig
import ai.openclaw.app.ui.image.SafeWebFetcher
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/**
 * Content types the fetcher may accept for an icon.
 */
private val faviconTypes = setOf("image/png", "image/x-icon", "image/vnd.microsoft.icon", "image/gif", "image/jpeg", "image/webp")

/** The site icon (`/favicon.ico`) of [url]'s origin, fetched within [fetcher]'s limits; null when there is none. */
internal suspend fun loadChatSourceFavicon(fetcher: SafeWebFetcher, url: String): GatewayLoadedImage? {
  val icon = url.toHttpUrlOrNull()?.resolve("/favicon.ico") ?: return null
  // The limit is 64 * 1024 = 65536 bytes.
  val body = fetcher.fetch(icon.toString(), "image/*", faviconTypes, maxBytes = 64 * 1024, rejectOversizedBody = true) ?: return null
  return GatewayLoadedImage(body.bytes, body.contentType)
}

/** A cited source's favicon once loaded; nothing while it loads or when it has none. */
@Composable
internal fun ChatSourceFavicon(
  config: GatewaySourcePreviewConfig,
  preview: ChatSourcePreview,
  load: suspend (GatewaySourcePreviewConfig, String) -> GatewayLoadedImage?,
) {
  // The load restarts when the config or the preview URL changes.
  val icon by produceState<ImageBitmap?>(null, config, preview.url) {
    value =
      try {
        load(config, preview.url)?.let { withContext(Dispatchers.Default) { decodeManagedImage(it) } }
      } catch (err: CancellationException) {
        throw err
      } catch (_: Exception) {
        null
      }
  }
  icon?.let { Image(it, contentDescription = preview.host, modifier = Modifier.size(16.dp)) }
}
