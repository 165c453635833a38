// Stands in for the gateway's node pairing (node capability approval) and its setup codes: a node
// that connects is pending until an operator with operator.admin approves its request
// (`node.pair.approve`) or the gateway's own approve command runs ([approvePendingNodes]).
package ai.openclaw.stub.gateway

import java.util.Base64
import java.util.Collections
import java.util.UUID
import java.util.WeakHashMap
import java.util.concurrent.ConcurrentHashMap
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull

/** The pairing state of one stand-in gateway's nodes, by device id. */
class StandInNodePairing {
  /** Pending request id by node device id. */
  val pending = ConcurrentHashMap<String, String>()
  val approved: MutableSet<String> = ConcurrentHashMap.newKeySet()
}

private val pairings: MutableMap<StandInGateway, StandInNodePairing> = Collections.synchronizedMap(WeakHashMap())

val StandInGateway.nodePairing: StandInNodePairing get() = synchronized(pairings) { pairings.getOrPut(this) { StandInNodePairing() } }

/** Registers `node.pair.list` and `node.pair.approve`. */
fun StandInGateway.installNodes() {
  val pairing = nodePairing
  answer("node.pair.list") {
    // Every connected node that is not approved has one pending request.
    clients.filter { it.role == "node" }.mapNotNull { it.deviceId }
      .filterNot { it in pairing.approved }
      .forEach { pairing.pending.getOrPut(it) { UUID.randomUUID().toString() } }
    buildJsonObject {
      put("pending", JsonArray(pairing.pending.map { (nodeId, requestId) ->
        buildJsonObject {
          put("requestId", JsonPrimitive(requestId))
          put("nodeId", JsonPrimitive(nodeId))
        }
      }))
      put("paired", JsonArray(pairing.approved.map { buildJsonObject { put("nodeId", JsonPrimitive(it)) } }))
    }
  }
  answer("node.pair.approve") { call ->
    if ("operator.admin" !in call.client.scopes) throw StandInGateway.Rejection("FORBIDDEN", "missing scope: operator.admin")
    val requestId = (call.params?.get("requestId") as? JsonPrimitive)?.contentOrNull
    val nodeId = pairing.pending.entries.firstOrNull { it.value == requestId }?.key
      ?: throw StandInGateway.Rejection("NOT_FOUND", "unknown requestId")
    approve(nodeId, requestId!!)
    buildJsonObject { put("ok", JsonPrimitive(true)) }
  }
}

/** What the approve command on the gateway computer does: approves every node that waits. */
fun StandInGateway.approvePendingNodes() {
  clients.filter { it.role == "node" }.mapNotNull { it.deviceId }.forEach { nodePairing.pending.getOrPut(it) { UUID.randomUUID().toString() } }
  nodePairing.pending.toMap().forEach { (nodeId, requestId) -> approve(nodeId, requestId) }
}

private fun StandInGateway.approve(nodeId: String, requestId: String) {
  nodePairing.pending.remove(nodeId)
  nodePairing.approved += nodeId
  emit("node.pair.resolved", buildJsonObject {
    put("requestId", JsonPrimitive(requestId))
    put("nodeId", JsonPrimitive(nodeId))
    put("decision", JsonPrimitive("approved"))
  })
}

/** A setup code for this gateway, as its QR carries it: base64url JSON of its address and shared token. */
fun StandInGateway.setupCode(): String {
  val json = buildJsonObject {
    put("url", JsonPrimitive("ws://$host:$port$contextPath"))
    token?.let { put("token", JsonPrimitive(it)) }
    password?.let { put("password", JsonPrimitive(it)) }
  }
  return Base64.getUrlEncoder().withoutPadding().encodeToString(json.toString().toByteArray())
}

