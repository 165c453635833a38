package ai.openclaw.app

import ai.openclaw.app.gateway.gatewayJson
import ai.openclaw.app.i18n.NativeText
import ai.openclaw.app.i18n.nativeText
import kotlinx.coroutines.CancellationException
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.longOrNull

/** The gateway's token usage and cost of the last 30 days, for the Usage settings page. */
sealed interface GatewayUsageState {
  data object Idle : GatewayUsageState

  data object Loading : GatewayUsageState

  data class Loaded(val totalTokens: Long?, val totalCost: Double?) : GatewayUsageState

  data class Error(val message: NativeText) : GatewayUsageState
}

internal suspend fun loadGatewayUsage(runtime: NodeRuntime?): GatewayUsageState {
  val stableId = runtime?.connectedEndpoint?.stableId ?: return GatewayUsageState.Error(nativeText("Connect the gateway to load usage."))
  return try {
    val payload = gatewayJson.parseToJsonElement(runtime.operatorSession.requestForEndpoint(stableId, "usage.cost", """{"days":30}""")).jsonObject
    val totals = payload["totals"] as? JsonObject ?: return GatewayUsageState.Loaded(null, null)
    GatewayUsageState.Loaded((totals["totalTokens"] as? JsonPrimitive)?.longOrNull, (totals["totalCost"] as? JsonPrimitive)?.doubleOrNull)
  } catch (error: CancellationException) {
    throw error
  } catch (error: Exception) {
    GatewayUsageState.Error(nativeText("Could not load usage."))
  }
}
