package ai.openclaw.app

/** This phone's node capability approval on the connected gateway, as `node.pair.list` reports it. */
data class GatewayNodeCapabilityApproval(
  val status: Status,
  /** The gateway's pending pairing request for this node, the one the approve command names. */
  val requestId: String? = null,
) {
  enum class Status { Unknown, Pending, Approved }
}

/** The approval this app asked for through its operator session: [verified] once the gateway lists the node as paired. */
data class GatewayNodeApprovalActionState(
  val requested: Boolean = false,
  val verified: Boolean = false,
  val error: String? = null,
)

/** How much location the gateway may ask this phone for; [rawValue] is the stored form. */
enum class LocationMode(val rawValue: String) {
  Off("off"),
  WhileUsing("whileUsing"),
  Always("always");

  companion object {
    fun fromRaw(raw: String?): LocationMode? = entries.firstOrNull { it.rawValue == raw }
  }
}
