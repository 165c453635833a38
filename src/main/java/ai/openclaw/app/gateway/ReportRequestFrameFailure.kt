/*
 * Waits up to timeoutMs for one pending request's result and turns a timeout, an unknown outcome
 * or a not-ok response into an ErrorShape passed to onError, while a successful response reports
 * nothing. The finally block removes id from connection.pending on every exit, including the early
 * returns and any exception that propagates.
 */
package ai.openclaw.app.gateway

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout

internal class ReportRequestFrameFailure(
  private val timeoutMs: Long,
  private val onError: (GatewaySession.ErrorShape) -> Unit,
  private val connection: GatewaySession.Connection,
  private val id: String,
  private val deferred: CompletableDeferred<GatewaySession.RpcResult>,
) {
  suspend operator fun invoke() {
    try {
      val response =
        try {
          withTimeout(timeoutMs) { AwaitRequestFrameResponse(deferred)() }
        } catch (_: TimeoutCancellationException) {
          onError(GatewaySession.ErrorShape("UNAVAILABLE", "request timeout"))
          return
        } catch (err: GatewayRequestOutcomeUnknown) {
          onError(GatewaySession.ErrorShape("UNAVAILABLE", err.message ?: "request outcome unknown"))
          return
        }
      if (!response.ok) {
        // Falls back to a generic UNAVAILABLE error when the failed response carries none.
        onError(response.error ?: GatewaySession.ErrorShape("UNAVAILABLE", "request failed"))
      }
    } finally {
      connection.pending.remove(id)
    }
  }
}
