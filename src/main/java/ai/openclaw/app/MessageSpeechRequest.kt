/*
 * Callable wrapper that passes a method, a params string and a timeout to the session's detailed
 * request.
 */
package ai.openclaw.app

import ai.openclaw.app.gateway.GatewaySession

internal class MessageSpeechRequest(
  private val session: GatewaySession,
) {
  suspend operator fun invoke(
    method: String,
    params: String,
    timeoutMs: Long,
  ): GatewaySession.RpcResult = session.requestDetailed(method, params, timeoutMs)
}
