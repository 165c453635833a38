/*
 * Pairs a gateway id with an agent id as one value with structural equality.
 */
package ai.openclaw.app.chat

data class CachedGatewayOwnerEntity(
  val gatewayId: String,
  val agentId: String,
)
