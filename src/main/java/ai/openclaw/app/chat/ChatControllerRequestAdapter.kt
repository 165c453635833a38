/*
 * Fits a two-argument gateway request into the three-argument shape by ignoring the gateway key.
 */
package ai.openclaw.app.chat

internal class ChatControllerRequestAdapter(
  private val requestGateway: suspend (String, String) -> String,
) : suspend (String, String, String) -> String {
  override suspend fun invoke(
    gatewayKey: String,
    method: String,
    paramsJson: String,
  ): String = requestGateway(method, paramsJson)
}
