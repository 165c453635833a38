/*
 * Exposes the session's image artifact loading as a suspend function, passing its four string
 * arguments through in order and returning the session's result, which may be null.
 */
package ai.openclaw.app.chat

import ai.openclaw.app.gateway.GatewayLoadedImage
import ai.openclaw.app.gateway.GatewaySession

internal class ChatControllerImageArtifactLoader(
  private val session: GatewaySession,
) : suspend (String, String, String, String) -> GatewayLoadedImage? {
  override suspend fun invoke(
    endpointStableId: String,
    sessionKey: String,
    agentId: String,
    ticketedPath: String,
  ): GatewayLoadedImage? = session.loadImageArtifact(endpointStableId, sessionKey, agentId, ticketedPath)
}
