/*
 * Provides an image loader with the same four-argument shape as the session-backed one, whose
 * every call returns null.
 */
package ai.openclaw.app.chat

import ai.openclaw.app.gateway.GatewayLoadedImage

internal class NullGatewayImageLoader : suspend (String, String, String, String) -> GatewayLoadedImage? {
  override suspend fun invoke(
    endpointStableId: String,
    sessionKey: String,
    agentId: String,
    ticketedPath: String,
  ): GatewayLoadedImage? = null
}
