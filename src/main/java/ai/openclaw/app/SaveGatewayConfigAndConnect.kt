/*
 * Saves a manually entered gateway config and connects to it, deciding whether the entered
 * credentials replace the stored ones. An addition request for an endpoint that is already in the
 * registry only switches to that gateway. In every other case, one auth decision drives the auth
 * sent to configureGatewayAndConnect, its keepPairingPending flag and whether the saving block
 * stores credentials.
 */
package ai.openclaw.app

import ai.openclaw.app.gateway.GatewayEndpoint
import ai.openclaw.app.gateway.GatewayRegistryEntry
import ai.openclaw.app.gateway.GatewayRegistryEntryKind
import ai.openclaw.app.ui.GatewayConnectPlan
import ai.openclaw.app.ui.GatewaySavedAuthAction

suspend fun NodeRuntime.saveGatewayConfigAndConnect(
    plan: GatewayConnectPlan,
    model: MainViewModel,
    addition: MainViewModel.GatewayAdditionRequest?,
    operation: NodeRuntime.GatewayConnectionOperation,
) {
    val config = plan.config
    val endpoint = GatewayEndpoint.manual(config.host, config.port, config.tls, config.contextPath)
    val endpointIsPaired = model.prefs.gatewayRegistry.entries.value.any { it.stableId == endpoint.stableId }
    // An addition for an endpoint whose stableId is already in the registry only switches to it,
    // and shows the unavailable notice if the switch returns Unavailable.
    if (addition != null && endpointIsPaired) {
        val selection = switchToGateway(endpoint.stableId, operation)
        if (selection == GatewayTargetSelection.Unavailable) model.showUnavailableGateway(operation)
        return
    }
    val hasCredentials = config.token.isNotEmpty() || config.bootstrapToken.isNotEmpty() || config.password.isNotEmpty()
    // A paired endpoint entered again with an empty token, bootstrap token and password under
    // REPLACE_ENDPOINT keeps its saved auth instead of losing it.
    val preservePairedTarget = endpointIsPaired && !hasCredentials &&
        plan.savedAuthAction == GatewaySavedAuthAction.REPLACE_ENDPOINT
    // Example: PRESERVE sets replaceAuth to false, so auth is null and no credentials are saved;
    // when auth is built, empty fields become null.
    val replaceAuth = plan.savedAuthAction != GatewaySavedAuthAction.PRESERVE && !preservePairedTarget
    val auth = if (replaceAuth) {
        NodeRuntime.GatewayConnectAuth(
            token = config.token.ifEmpty { null },
            bootstrapToken = config.bootstrapToken.ifEmpty { null },
            password = config.password.ifEmpty { null },
        )
    } else {
        null
    }
    val endpointAction = model.gatewayEndpointAction(endpoint)
    configureGatewayAndConnect(
        endpoint = endpoint,
        auth = auth,
        operation = operation,
        keepPairingPending = replaceAuth,
        endpointAction = endpointAction,
    ) {
        // Stores the manual host settings and saves credentials only when replaceAuth is true,
        // then upserts a MANUAL registry entry keyed by the endpoint stableId.
        model.prefs.setManualEnabled(true)
        model.prefs.setManualHost(config.host)
        model.prefs.setManualPort(config.port)
        model.prefs.setManualTls(config.tls)
        model.prefs.setManualPath(config.contextPath)
        if (replaceAuth) {
            model.prefs.saveGatewayCredentials(
                gatewayStableId = endpoint.stableId,
                token = config.token,
                bootstrapToken = config.bootstrapToken,
                password = config.password,
            )
        }
        model.prefs.gatewayRegistry.upsert(
            GatewayRegistryEntry(
                stableId = endpoint.stableId,
                kind = GatewayRegistryEntryKind.MANUAL,
                name = endpoint.name,
                host = config.host,
                port = config.port,
                tls = config.tls,
                path = config.contextPath,
            ),
        )
    }
}
