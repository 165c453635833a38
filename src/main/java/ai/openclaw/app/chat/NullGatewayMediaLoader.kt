/*
 * Supplies a media loader with the same six-argument shape as the session-backed media loader, so
 * it fits wherever that function type is expected.
 */
package ai.openclaw.app.chat

import ai.openclaw.app.gateway.GatewayLoadedMedia
import ai.openclaw.app.gateway.GatewayMediaKind

/**
 * Always returns null, ignoring every argument including kind and playbackRendition.
 */
internal class NullGatewayMediaLoader : suspend (String, String, String, String, GatewayMediaKind, Boolean) -> GatewayLoadedMedia? {
  /**
   * Performs no suspending work and touches no session, even though it is declared suspend.
   */
  override suspend fun invoke(
    endpointStableId: String,
    sessionKey: String,
    agentId: String,
    ticketedPath: String,
    kind: GatewayMediaKind,
    playbackRendition: Boolean,
  ): GatewayLoadedMedia? = null
}
