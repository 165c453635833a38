/*
 * Clears the chat composer's gateway using the endpoint's stable identifier.
 */
package ai.openclaw.app

import ai.openclaw.app.gateway.GatewayEndpoint

internal suspend fun MainViewModel.clearChatComposerGatewayFor(
  endpoint: GatewayEndpoint,
) {
  clearChatComposerGateway(endpoint.stableId)
}
