package ai.openclaw.app

import ai.openclaw.app.gateway.GatewayRequestNotEnqueued
import ai.openclaw.app.gateway.GatewayRequestRejected
import ai.openclaw.app.i18n.nativeString
import java.io.IOException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull

/**
 * Reads this node's pairing state from the gateway (`node.pair.list`: `pending` requests and
 * `paired` nodes, each with its `nodeId`) into [NodeRuntime.nodeCapabilityApproval]. A failed read
 * keeps the last state.
 */
suspend fun NodeRuntime.refreshNodesDevices() {
  _nodesDevicesRefreshing.value = true
  try {
    val list = Json.parseToJsonElement(operatorSession.request("node.pair.list", "{}")) as? JsonObject ?: return
    val nodeId = nodeDeviceId
    fun JsonObject.entries(name: String) = (get(name) as? JsonArray).orEmpty().mapNotNull { it as? JsonObject }
    fun JsonObject.string(name: String) = (get(name) as? JsonPrimitive)?.contentOrNull
    val paired = list.entries("paired").any { it.string("nodeId") == nodeId }
    val pending = list.entries("pending").firstOrNull { it.string("nodeId") == nodeId }
    _nodeCapabilityApproval.value =
      if (paired) {
        GatewayNodeCapabilityApproval(GatewayNodeCapabilityApproval.Status.Approved)
      } else {
        GatewayNodeCapabilityApproval(GatewayNodeCapabilityApproval.Status.Pending, pending?.string("requestId"))
      }
    if (paired && _nodeApprovalAction.value.requested) _nodeApprovalAction.value = _nodeApprovalAction.value.copy(verified = true)
  } catch (error: GatewayRequestRejected) {
    return
  } catch (error: GatewayRequestNotEnqueued) {
    return
  } catch (error: IOException) {
    return
  } finally {
    _nodesDevicesRefreshing.value = false
  }
}

/**
 * Approves this phone's pending node request through the operator session (`node.pair.approve`,
 * which needs operator.admin), then checks that the gateway lists the node as paired.
 */
suspend fun NodeRuntime.approveNodeAccess() {
  _nodeApprovalAction.value = GatewayNodeApprovalActionState(requested = true)
  refreshNodesDevices()
  if (_nodeApprovalAction.value.verified) return
  val requestId = _nodeCapabilityApproval.value.requestId
  val failure =
    if (requestId == null) {
      nativeString("Could not verify phone access. Check approval again.")
    } else {
      try {
        operatorSession.request("node.pair.approve", buildJsonObject { put("requestId", JsonPrimitive(requestId)) }.toString())
        refreshNodesDevices()
        null
      } catch (error: GatewayRequestRejected) {
        error.gatewayError.message
      } catch (error: GatewayRequestNotEnqueued) {
        error.message
      }
    }
  if (failure != null) _nodeApprovalAction.value = _nodeApprovalAction.value.copy(error = failure)
}
