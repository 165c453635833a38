package ai.openclaw.app.chat

import ai.openclaw.app.gateway.GatewayLoadedImage

/**
 * Always returns null without using any of its arguments.
 */
internal class NullGatewayImageLoader : suspend (String, String, String, String) -> GatewayLoadedImage? {
  override suspend fun invoke(
    first: String,
    second: String,
    third: String,
    fourth: String,
  ): GatewayLoadedImage? = null
}
