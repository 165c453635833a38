/*
 * Suspends until the handler task finishes, then returns its result or rethrows its failure.
 */
package ai.openclaw.app.gateway

import kotlinx.coroutines.Deferred

internal suspend fun awaitInvokeResult(handlerTask: Deferred<GatewaySession.InvokeResult>): GatewaySession.InvokeResult {
  return handlerTask.await()
}
