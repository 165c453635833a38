package ai.openclaw.app.chat

import ai.openclaw.app.gateway.GatewayLoadedMedia
import ai.openclaw.app.gateway.GatewayMediaKind

/**
 * Always returns null, ignoring every argument including kind and flag.
 */
internal class NullGatewayMediaLoader : suspend (String, String, String, String, GatewayMediaKind, Boolean) -> GatewayLoadedMedia? {
  override suspend fun invoke(
    first: String,
    second: String,
    third: String,
    fourth: String,
    kind: GatewayMediaKind,
    flag: Boolean,
  ): GatewayLoadedMedia? = null
}
