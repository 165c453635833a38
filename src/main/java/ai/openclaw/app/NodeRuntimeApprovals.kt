/*
 * Keeps this phone's view of gateway nodes, pending device pairings and exec approvals in state
 * flows. refreshNodesDevices queries two operator methods under a mutex and finds this phone's
 * capability approval by matching nodeDeviceId against the node list. approveNodeCapabilities runs
 * that refresh before and after sending node.pair.approve, and reports success only when the
 * refreshed status reads Approved. Exec approvals arrive as events and are merged by id under
 * execApprovalLock; one scheduled job at a time prunes them at the earliest remaining expiry.
 * Presence and pairing events each launch a fresh refresh.
 */
package ai.openclaw.app

import ai.openclaw.app.gateway.GatewayEvent
import android.util.Log
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.longOrNull

/**
 * ignoreUnknownKeys lets gateway payloads carry fields this code never reads without failing the
 * parse.
 */
private val approvalJson = Json { ignoreUnknownKeys = true }

/**
 * Reads the gateway's nodes (`node.list`) and devices (`device.pair.list`) and, from this phone's
 * node entry, its capability approval. A failure keeps the last lists and reports the error.
 */
suspend fun NodeRuntime.refreshNodesDevices() {
  // The mutex serializes refreshes so overlapping events cannot interleave their writes; a second
  // caller waits rather than skipping.
  nodesDevicesRefreshMutex.withLock {
    _nodesDevicesRefreshing.value = true
    try {
      // A non-object reply or a missing "nodes" array yields an empty list, and nodeSummary drops
      // entries without a nodeId.
      val nodes = operatorSession.request("node.list", "{}").jsonObject()["nodes"].objects().mapNotNull(::nodeSummary)
      val devices = operatorSession.request("device.pair.list", "{}").jsonObject()
      val summary =
        GatewayNodesDevicesSummary(
          nodes = nodes,
          pendingDevices =
            devices["pending"].objects().mapNotNull { device ->
              val requestId = device.string("requestId") ?: return@mapNotNull null
              // A pending entry missing requestId or deviceId is skipped entirely, while a missing
              // role stays null.
              GatewayPendingDevice(requestId, device.string("deviceId") ?: return@mapNotNull null, device.string("role"))
            },
          pairedDevices = devices["paired"].objects().size,
        )
      val ownId = nodeDeviceId()
      // A phone absent from the node list counts as Unapproved, not Unknown.
      val approval = nodes.firstOrNull { it.nodeId == ownId }?.approval ?: GatewayNodeCapabilityApproval(GatewayNodeCapabilityApproval.Status.Unapproved)
      _nodesDevicesSummary.value = summary
      // An approved phone has no pending request left, so the summary drops the stale ids.
      if (approval.status == GatewayNodeCapabilityApproval.Status.Approved) {
        NodeCapabilityApprovalRefresh(this, approval)()
      } else {
        _nodeCapabilityApproval.value = approval
      }
    } catch (error: CancellationException) {
      // Cancellation is rethrown so the coroutine stops instead of being recorded as a load error.
      throw error
    } catch (error: Exception) {
      Log.w("NodeRuntime", "nodes and devices not loaded: ${error.message}")
      // The lists keep their last values; only the error text changes, falling back to the
      // exception's class name.
      _nodesDevicesSummary.value = _nodesDevicesSummary.value.copy(error = error.message ?: error.javaClass.simpleName)
    } finally {
      // The flag is cleared in finally, so it resets on success, failure and cancellation alike.
      _nodesDevicesRefreshing.value = false
    }
  }
}

/** Approves this phone's pending node capability request through the operator session (needs operator.admin). */
suspend fun NodeRuntime.approveNodeCapabilities() {
  _nodeApprovalAction.value = GatewayNodeApprovalActionState(inProgress = true)
  try {
    // With no cached requestId, one refresh looks it up; let discards the Unit result and rereads
    // the state written by that refresh.
    val requestId = _nodeCapabilityApproval.value.requestId ?: refreshNodesDevices().let { _nodeCapabilityApproval.value.requestId }
    // Without a request id nothing is sent, and the outcome depends only on whether the status is
    // already Approved.
    if (requestId != null) {
      operatorSession.request("node.pair.approve", buildJsonObject { put("requestId", JsonPrimitive(requestId)) }.toString())
      refreshNodesDevices()
    }
    // Success is judged from the refreshed node list, not from the approve reply.
    val verified = _nodeCapabilityApproval.value.status == GatewayNodeCapabilityApproval.Status.Approved
    _nodeApprovalAction.value = GatewayNodeApprovalActionState(verified = verified, error = if (verified) null else "node approval not verified")
  } catch (error: CancellationException) {
    // Cancellation resets the action state to its defaults so it does not stay in progress.
    _nodeApprovalAction.value = GatewayNodeApprovalActionState()
    throw error
  } catch (error: Exception) {
    _nodeApprovalAction.value = GatewayNodeApprovalActionState(error = error.message ?: error.javaClass.simpleName)
  }
}

/** Drops the exec approvals that have expired and schedules the next prune at the next expiry. */
fun NodeRuntime.pruneExpiredExecApprovals() {
  // One timestamp serves both the filter and the scheduled prune, so they agree on what counts as
  // expired.
  val now = System.currentTimeMillis()
  synchronized(execApprovalLock) {
    // A null expiry never expires; with now = 1000, an entry expiring at 1000 is dropped and one
    // at 1001 is kept.
    val kept = _execApprovals.value.filter { it.expiresAtMs == null || it.expiresAtMs > now }
    _execApprovals.value = kept
    // Cancelling the previous job keeps at most one pending prune.
    execApprovalPruneJob?.cancel()
    // Only the earliest expiry is scheduled: for expiries 5000 and 9000 the job targets 5000, and
    // when none remain the job becomes null.
    execApprovalPruneJob = kept.mapNotNull { it.expiresAtMs }.minOrNull()?.let { next ->
      scope.launch { pruneExpiredExecApprovalsAfterDelay(next, now) }
    }
  }
}

/** The operator session's events about approvals and the nodes present. */
internal fun NodeRuntime.onNodeApprovalEvent(event: String, payloadJson: String?) {
  // Malformed or non-object JSON becomes null, so each id lookup below returns early.
  val payload = payloadJson?.let { runCatching { approvalJson.parseToJsonElement(it) as? JsonObject }.getOrNull() }
  when (event) {
    GatewayEvent.ExecApprovalRequested.rawValue -> {
      val id = payload?.string("id") ?: return
      val approval = GatewayExecApprovalSummary(id, payload.string("command").orEmpty(), payload.long("createdAtMs"), payload.long("expiresAtMs"), payload.string("sessionKey"))
      synchronized(execApprovalLock) {
        // Removing the id first makes a repeated request replace its entry instead of duplicating
        // it.
        _execApprovals.value = (_execApprovals.value.filter { it.id != id } + approval).sortedWith(ExecApprovalCreatedAtComparator())
      }
      // Rescheduling here covers the new entry's expiry if it is now the earliest.
      pruneExpiredExecApprovals()
    }
    GatewayEvent.ExecApprovalResolved.rawValue -> {
      val id = payload?.string("id") ?: return
      synchronized(execApprovalLock) { _execApprovals.value = _execApprovals.value.filter { it.id != id } }
    }
    GatewayEvent.Presence.rawValue, GatewayEvent.NodePresence.rawValue,
    GatewayEvent.NodePairRequested.rawValue, GatewayEvent.NodePairResolved.rawValue,
    -> scope.launch { refreshNodesDevices() }
  }
}

/**
 * Returns null for a node without nodeId; a missing or unrecognized approval status maps to
 * Unknown.
 */
private fun nodeSummary(node: JsonObject): GatewayNodeSummary? {
  val nodeId = node.string("nodeId") ?: return null
  val approval = node["approval"] as? JsonObject
  val status =
    when (approval?.string("status")) {
      "approved" -> GatewayNodeCapabilityApproval.Status.Approved
      "pending" -> GatewayNodeCapabilityApproval.Status.Pending
      "reapproval" -> GatewayNodeCapabilityApproval.Status.ReapprovalPending
      "unapproved" -> GatewayNodeCapabilityApproval.Status.Unapproved
      else -> GatewayNodeCapabilityApproval.Status.Unknown
    }
  return GatewayNodeSummary(
    nodeId = nodeId,
    displayName = node.string("displayName"),
    online = (node["online"] as? JsonPrimitive)?.booleanOrNull ?: false,
    approval = GatewayNodeCapabilityApproval(status, approval?.string("requestId")),
  )
}

/**
 * Valid JSON that is not an object becomes an empty object; invalid JSON throws, which
 * refreshNodesDevices catches.
 */
private fun String.jsonObject(): JsonObject = approvalJson.parseToJsonElement(this) as? JsonObject ?: JsonObject(emptyMap())

/**
 * Anything other than an array yields an empty list, and non-object elements are skipped.
 */
private fun JsonElement?.objects(): List<JsonObject> = (this as? JsonArray)?.filterIsInstance<JsonObject>().orEmpty()

private fun JsonObject.string(name: String): String? = (get(name) as? JsonPrimitive)?.contentOrNull

private fun JsonObject.long(name: String): Long? = (get(name) as? JsonPrimitive)?.longOrNull
