package ai.openclaw.app.gateway

import kotlinx.coroutines.CompletableDeferred

// Awaits the pending RPC result for GatewaySession.sendRequestFrameForEndpoint.
internal class AwaitRequestFrameResponse(
  private val deferred: CompletableDeferred<GatewaySession.RpcResult>,
) {
  /**
   * Suspends until completion and rethrows if the deferred failed.
   */
  suspend operator fun invoke(): GatewaySession.RpcResult = deferred.await()
}
