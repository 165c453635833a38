package ai.openclaw.app

import kotlinx.coroutines.sync.withLock

// Serializes gateway config work and skips the action once the operation is no longer current.
internal suspend fun MainViewModel.runGatewayConnectionOperation(
  operation: NodeRuntime.GatewayConnectionOperation,
  action: suspend (NodeRuntime, NodeRuntime.GatewayConnectionOperation) -> Unit,
  runtime: NodeRuntime,
) {
  gatewayConfigOperationMutex.withLock {
    // The currency check runs after the lock is taken, so an operation superseded while waiting is
    // skipped.
    if (operation()) action(runtime, operation)
  }
}
