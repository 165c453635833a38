/*
 * Bundles connection state, status text and an optional problem for display.
 */
package ai.openclaw.app

data class GatewayConnectionDisplay(
  val isConnected: Boolean,
  val statusText: String,
  val problem: GatewayConnectionProblem?,
)
