package ai.openclaw.app.chat

import ai.openclaw.app.gateway.GatewayLoadedMedia
import ai.openclaw.app.gateway.GatewayMediaKind
import ai.openclaw.app.gateway.GatewaySession

internal class ChatControllerMediaArtifactLoader(
  private val session: GatewaySession,
) : suspend (String, String, String, String, GatewayMediaKind, Boolean) -> GatewayLoadedMedia? {
  /**
   * Forwards every argument unchanged and in the same order, so kind and playbackRendition reach
   * loadMediaArtifact as given.
   */
  override suspend fun invoke(
    endpointStableId: String,
    sessionKey: String,
    agentId: String,
    ticketedPath: String,
    kind: GatewayMediaKind,
    playbackRendition: Boolean,
  ): GatewayLoadedMedia? = session.loadMediaArtifact(endpointStableId, sessionKey, agentId, ticketedPath, kind, playbackRendition)
}
