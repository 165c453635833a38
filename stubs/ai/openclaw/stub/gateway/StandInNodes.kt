// Stands in for the gateway's node and device registry and its approvals (the real gateway is a
// server that commands other machines): node capability approval requests made from what each
// node declared when it connected, their approval by an operator with operator.admin, the paired
// devices, exec approval requests pushed to operators, and the gateway's own approve command.
package ai.openclaw.stub.gateway

import java.util.Collections
import java.util.UUID
import java.util.WeakHashMap
import java.util.concurrent.ConcurrentHashMap
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull

/** One gateway's node approvals: the approved commands by node id and the pending requests. */
private class StandInNodeApprovals {
  class PendingApproval(val requestId: String, val deviceId: String, val commands: List<String>)
  val approvedCommands = ConcurrentHashMap<String, List<String>>()
  val requests = ConcurrentHashMap<Pair<String, List<String>>, PendingApproval>()
}

private val approvalsByGateway: MutableMap<StandInGateway, StandInNodeApprovals> = Collections.synchronizedMap(WeakHashMap())

private fun commandsOf(client: StandInGateway.Client): List<String> =
  (client.connectParams?.get("commands") as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.contentOrNull }.orEmpty()

/** Approves [request] and tells the operators (`node.pair.resolved`). */
private fun StandInGateway.approve(approvals: StandInNodeApprovals, request: StandInNodeApprovals.PendingApproval): JsonObject {
  approvals.approvedCommands[request.deviceId] = request.commands
  approvals.requests.remove(request.deviceId to request.commands)
  val resolved = buildJsonObject {
    put("requestId", JsonPrimitive(request.requestId))
    put("nodeId", JsonPrimitive(request.deviceId))
    put("decision", JsonPrimitive("approved"))
  }
  emit("node.pair.resolved", resolved)
  return resolved
}

/**
 * `node.list` lists the connected nodes (and the approved ones offline) with their approval: approved
 * while the node declares the commands that were approved, else a pending request ("pending", or
 * "reapproval" when its commands changed) with a request id. `node.pair.approve {requestId}` approves
 * it and emits `node.pair.resolved`. `device.pair.list` lists the devices connected now as paired.
 */
fun StandInGateway.installNodes() {
  val approvals = StandInNodeApprovals().also { approvalsByGateway[this] = it }
  val approvedCommands = approvals.approvedCommands
  val requests = approvals.requests

  answer("node.list") { _ ->
    val online = clients.filter { it.role == "node" }.associateBy { it.deviceId!! }
    val nodeIds = (online.keys + approvedCommands.keys).sorted()
    buildJsonObject {
      put("nodes", JsonArray(nodeIds.map { nodeId ->
        val client = online[nodeId]
        val commands = client?.let(::commandsOf) ?: approvedCommands[nodeId].orEmpty()
        val approved = approvedCommands[nodeId]
        buildJsonObject {
          put("nodeId", JsonPrimitive(nodeId))
          put("online", JsonPrimitive(client != null))
          put("commands", JsonArray(commands.map(::JsonPrimitive)))
          put("approval", buildJsonObject {
            if (approved == commands) {
              put("status", JsonPrimitive("approved"))
            } else {
              val request = requests.getOrPut(nodeId to commands) { StandInNodeApprovals.PendingApproval(UUID.randomUUID().toString(), nodeId, commands) }
              put("status", JsonPrimitive(if (approved == null) "pending" else "reapproval"))
              put("requestId", JsonPrimitive(request.requestId))
            }
          })
        }
      }))
    }
  }

  answer("node.pair.approve") { call ->
    if ("operator.admin" !in call.client.scopes) throw StandInGateway.Rejection("FORBIDDEN", "node.pair.approve needs operator.admin")
    val requestId = (call.params?.get("requestId") as? JsonPrimitive)?.contentOrNull
      ?: throw StandInGateway.Rejection("INVALID_REQUEST", "node.pair.approve needs a requestId")
    val request = requests.values.firstOrNull { it.requestId == requestId }
      ?: throw StandInGateway.Rejection("NOT_FOUND", "no such node approval request")
    approve(approvals, request)
  }

  answer("device.pair.list") { _ ->
    buildJsonObject {
      put("pending", JsonArray(emptyList()))
      put("paired", JsonArray(clients.groupBy { it.deviceId!! }.map { (deviceId, sessions) ->
        buildJsonObject {
          put("deviceId", JsonPrimitive(deviceId))
          put("roles", JsonArray(sessions.mapNotNull { it.role }.distinct().map(::JsonPrimitive)))
        }
      }))
    }
  }
}

/** What the approve command on the gateway computer does: approves every connected node's commands that wait. */
fun StandInGateway.approvePendingNodes() {
  val approvals = approvalsByGateway.getValue(this)
  clients.filter { it.role == "node" }.forEach { client ->
    val nodeId = client.deviceId!!
    val commands = commandsOf(client)
    if (approvals.approvedCommands[nodeId] != commands) {
      approve(approvals, approvals.requests.getOrPut(nodeId to commands) { StandInNodeApprovals.PendingApproval(UUID.randomUUID().toString(), nodeId, commands) })
    }
  }
}

/** Asks the connected operators to approve running [command] for [sessionKey], until [expiresAtMs]; returns the approval id. */
fun StandInGateway.requestExecApproval(command: String, expiresAtMs: Long, sessionKey: String = "main"): String {
  val id = UUID.randomUUID().toString()
  val payload: JsonObject = buildJsonObject {
    put("id", JsonPrimitive(id))
    put("command", JsonPrimitive(command))
    put("createdAtMs", JsonPrimitive(System.currentTimeMillis()))
    put("expiresAtMs", JsonPrimitive(expiresAtMs))
    put("sessionKey", JsonPrimitive(sessionKey))
  }
  clients.filter { it.role == "operator" }.forEach { it.event("exec.approval.requested", payload) }
  return id
}
