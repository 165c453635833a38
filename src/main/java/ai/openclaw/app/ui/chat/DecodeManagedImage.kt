/*
 * Decodes a gateway-loaded image's bytes into a Compose bitmap, returning null when decoding
 * yields null.
 */
package ai.openclaw.app.ui.chat

import ai.openclaw.app.gateway.GatewayLoadedImage
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap

internal fun decodeManagedImage(value: GatewayLoadedImage): ImageBitmap? =
  decodeImageBytes(value.bytes)?.asImageBitmap()
