/*
 * Pairs a connection config with its GatewaySavedAuthAction value.
 */
package ai.openclaw.app.ui

data class GatewayConnectPlan(
    val config: GatewayConnectConfig,
    val savedAuthAction: GatewaySavedAuthAction,
)
