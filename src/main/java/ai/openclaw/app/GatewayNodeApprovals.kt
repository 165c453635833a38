package ai.openclaw.app

/** This phone's node capability approval on the gateway, as `node.list` reports it. */
data class GatewayNodeCapabilityApproval(
  val status: Status = Status.Unknown,
  /** The request to approve (`nodes approve <requestId>`) while one is pending. */
  val requestId: String? = null,
) {
  enum class Status { Unknown, Approved, Pending, ReapprovalPending, Unapproved }
}

/** The app's own attempt to approve this phone's node capabilities (with operator.admin). */
data class GatewayNodeApprovalActionState(
  val inProgress: Boolean = false,
  val verified: Boolean = false,
  val error: String? = null,
)

/** A node known to the gateway; [approval] carries the request id of a pending approval. */
data class GatewayNodeSummary(
  val nodeId: String,
  val displayName: String?,
  val online: Boolean,
  val approval: GatewayNodeCapabilityApproval,
)

/** A device waiting for the gateway to pair it. */
data class GatewayPendingDevice(val requestId: String, val deviceId: String, val role: String?)

/** The gateway's nodes and devices, as the last refresh found them ([error] when it failed). */
data class GatewayNodesDevicesSummary(
  val nodes: List<GatewayNodeSummary> = emptyList(),
  val pendingDevices: List<GatewayPendingDevice> = emptyList(),
  val pairedDevices: Int = 0,
  val error: String? = null,
)

/** A command run on a gateway host that waits for approval until [expiresAtMs]. */
data class GatewayExecApprovalSummary(
  val id: String,
  val command: String,
  val createdAtMs: Long?,
  val expiresAtMs: Long?,
  /** The chat session whose run asks for it, when the gateway names one. */
  val sessionKey: String? = null,
)

/** The summary without the nodes' approval request ids, once they no longer name a pending request. */
internal fun withoutExactApprovalRequestIds(summary: GatewayNodesDevicesSummary): GatewayNodesDevicesSummary =
  summary.copy(nodes = summary.nodes.map { it.copy(approval = it.approval.copy(requestId = null)) })
