/*
 * Callable that stores the given capability approval on the runtime first, then replaces the
 * devices summary with the withoutExactApprovalRequestIds result.
 */
package ai.openclaw.app

internal class NodeCapabilityApprovalRefresh(
  private val runtime: NodeRuntime,
  private val approval: GatewayNodeCapabilityApproval,
) : () -> Unit {
  override fun invoke() {
    runtime._nodeCapabilityApproval.value = approval
    runtime._nodesDevicesSummary.value =
      withoutExactApprovalRequestIds(
        runtime._nodesDevicesSummary.value,
      )
  }
}
