/*
 * Holds an optional focused stable ID and a pending flag, defaulting to null and false.
 */
package ai.openclaw.app

data class GatewayConnectionHandoff(
  val focusedStableId: String? = null,
  val pending: Boolean = false,
)
