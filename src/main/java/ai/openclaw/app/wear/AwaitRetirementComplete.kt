/*
 * Waits at most 2,500 ms for a connection's retirement signal; a timeout returns quietly without
 * throwing.
 */
package ai.openclaw.app.wear

import kotlinx.coroutines.withTimeoutOrNull

private suspend fun WearRealtimeChannelRegistry.Connection.awaitRetirementComplete() {
  withTimeoutOrNull(2_500) { retirementComplete.await() }
}
