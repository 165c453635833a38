package ai.openclaw.app.chat

import ai.openclaw.app.gateway.GatewayLoadedMedia
import ai.openclaw.app.gateway.GatewayMediaKind
import ai.openclaw.app.gateway.GatewaySession

internal class ChatControllerMediaArtifactLoader(
  private val session: GatewaySession,
) : suspend (String, String, String, String, GatewayMediaKind, Boolean) -> GatewayLoadedMedia? {
  /**
   * Forwards every argument unchanged and in the same order, so kind and flag reach
   * loadMediaArtifact as given.
   */
  override suspend fun invoke(
    first: String,
    second: String,
    third: String,
    fourth: String,
    kind: GatewayMediaKind,
    flag: Boolean,
  ): GatewayLoadedMedia? = session.loadMediaArtifact(first, second, third, fourth, kind, flag)
}
