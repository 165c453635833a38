package ai.openclaw.app

// Approvals without a creation time sort last.
internal class ExecApprovalCreatedAtComparator : Comparator<GatewayExecApprovalSummary> {
  /**
   * Two missing times compare as 0 (equal); a real Long.MAX_VALUE ties with missing.
   */
  override fun compare(a: GatewayExecApprovalSummary, b: GatewayExecApprovalSummary): Int =
    compareValues(a.createdAtMs ?: Long.MAX_VALUE, b.createdAtMs ?: Long.MAX_VALUE)
}
