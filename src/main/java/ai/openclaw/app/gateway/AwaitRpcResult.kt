package ai.openclaw.app.gateway

import kotlinx.coroutines.CompletableDeferred

/**
 * Suspends until the pending gateway RPC has completed and returns its result.
 */
internal suspend fun awaitRpcResult(result: CompletableDeferred<GatewaySession.RpcResult>): GatewaySession.RpcResult =
  result.await()
