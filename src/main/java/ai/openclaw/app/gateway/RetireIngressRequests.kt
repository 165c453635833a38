/*
 * Cancels each ingress call on the connection, then evicts all pooled connections from its client.
 */
package ai.openclaw.app.gateway

import okhttp3.Call

internal class RetireIngressRequests(
  private val connection: GatewaySession.Connection,
) {
  suspend operator fun invoke() {
    for (call in connection.ingressCalls) {
      call.cancel()
    }
    connection.client.connectionPool.evictAll()
  }
}
