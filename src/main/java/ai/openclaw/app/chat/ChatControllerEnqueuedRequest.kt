/*
 * Sends a request to the default gateway or to the scoped gateway, in a shape that also takes a
 * timeout and an enqueue callback.
 */
package ai.openclaw.app.chat

internal class ChatControllerEnqueuedRequest(
  private val gatewayScope: ChatCacheScope?,
  private val requestGateway: suspend (String, String) -> String,
  private val requestGatewayForGateway: suspend (String, String, String) -> String,
) : suspend (String, String, Long, (() -> Unit) -> Unit) -> String {
  override suspend fun invoke(
    method: String,
    paramsJson: String,
    timeoutMs: Long,
    onEnqueued: (() -> Unit) -> Unit,
  ): String {
    // The enqueue callback is invoked at once with an empty action, before the request is sent,
    // and timeoutMs is not passed on.
    onEnqueued {}
    // Without a gateway scope the request goes to the default gateway.
    return if (gatewayScope == null) {
      requestGateway(method, paramsJson)
    } else {
      requestGatewayForGateway(gatewayScope.gatewayId, method, paramsJson)
    }
  }
}
