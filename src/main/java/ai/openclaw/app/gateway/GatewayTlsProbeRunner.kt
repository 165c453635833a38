/*
 * Serializes TLS probes so only one is registered at a time: callers wait for the running one,
 * then race to register their own by compare-and-set. The winner awaits it under a timeout,
 * reporting expiry as an unreachable endpoint.
 */
package ai.openclaw.app.gateway

import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withTimeoutOrNull

internal class GatewayTlsProbeRunner(
  private val scope: CoroutineScope,
  private val probe: suspend (String, Int) -> GatewayTlsProbeResult,
  private val timeoutMs: Long = 13_000L,
) {
  /**
   * Only the registered probe's own completion handler clears this, so a finished probe never
   * removes a newer one.
   */
  private val worker = AtomicReference<Deferred<GatewayTlsProbeResult>?>(null)

  fun cancel() {
    worker.get()?.cancel()
  }

  suspend fun probe(
    host: String,
    port: Int,
    onStarted: () -> Unit = {},
  ): GatewayTlsProbeResult {
    while (true) {
      currentCoroutineContext().ensureActive()
      // Only one probe runs at a time; wait for the current one before starting another.
      val running = worker.get()
      if (running != null) {
        running.join()
        continue
      }
      // The lazy start lets a losing candidate be cancelled before it ever calls the probe.
      val candidate =
        scope.async(Dispatchers.IO, start = CoroutineStart.LAZY) {
          probe.invoke(host, port)
        }
      // Another caller registered its probe first; discard ours and retry.
      if (!worker.compareAndSet(null, candidate)) {
        candidate.cancel()
        continue
      }
      candidate.invokeOnCompletion {
        worker.compareAndSet(candidate, null)
      }
      try {
        currentCoroutineContext().ensureActive()
        onStarted()
        return withTimeoutOrNull(timeoutMs) { candidate.await() }
          ?: GatewayTlsProbeResult(failure = GatewayTlsProbeFailure.ENDPOINT_UNREACHABLE)
      } finally {
        // Cancelling also fires the completion handler that frees the slot, whether this caller
        // returned, timed out or was cancelled.
        candidate.cancel()
      }
    }
  }
}
