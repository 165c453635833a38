/*
 * Opens the WebSocket for one gateway connection attempt and suspends until its connect handshake
 * settles. When ingress authorization is set, the upgrade request is first authorized in a race
 * against the connection closing, and the result must keep the original URL. Socket creation runs
 * under writeLock, and lifecycleLock guards the socketCreationPending flag shared with
 * finishTransport. That way, a transport that ends during creation still completes closedDeferred
 * exactly here. A socket built for a connection that went stale is retired, then cancelled after
 * the locks are released.
 */
package ai.openclaw.app.gateway

import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.selects.select
import kotlinx.coroutines.sync.withLock
import okhttp3.WebSocket

internal suspend fun GatewaySession.connect(connection: GatewaySession.Connection): GatewaySession.ConnectedGateway = coroutineScope {
  val upgradeRequest = buildGatewayWebSocketUpgradeRequest(
    endpoint = connection.target.endpoint,
    tls = connection.target.tls,
    headersProvider = customHeadersProvider,
  )
  val request =
    if (connection.ingressAuthorization != null) {
      val authPreflight =
        async(start = CoroutineStart.LAZY) {
          connection.authorizeOriginalRequest(upgradeRequest)
        }
      // Whichever finishes first wins: the authorized request or the connection closing.
      try {
        select {
          connection.closedDeferred.onAwait { gatewayClosedRequest() }
          authPreflight.onAwait { it }
        }
      } finally {
        // The preflight is cancelled and joined whichever branch wins, or if the select itself is
        // cancelled, so no authorization work outlives this call.
        authPreflight.cancelAndJoin()
      }
    } else {
      upgradeRequest
    }
  // This throws IllegalStateException if authorization rewrote the URL.
  check(request.url == upgradeRequest.url) {
    "Ingress authorization cannot change the Gateway route"
  }
  connection.ingressAuthorization?.requireCurrent(request)
  if (connection.ingressAuthorization != null) {
    // Each header name maps to the single value that request.header returns for it, with a missing
    // value stored as an empty string.
    connection.ingressHeaders = request.headers.names().associateWith { request.header(it).orEmpty() }
  }
  var socketToCancel: WebSocket? = null
  try {
    writeLock.withLock {
      val context = currentCoroutineContext()
      context.ensureActive()
      synchronized(lifecycleLock) {
        // This fails with "Gateway closed" if the attempt stopped connecting or the session's
        // desired target changed before the socket was created.
        check(connection.state.get() == GatewaySession.ConnectionState.CONNECTING && desired === connection.target) { "Gateway closed" }
        // While this flag is set, finishTransport leaves closedDeferred for this function to
        // complete.
        connection.socketCreationPending = true
      }
      val createdSocket =
        try {
          // An injected factory takes precedence, and the OkHttp client is used only when the
          // factory is absent or returns null.
          webSocketFactory?.invoke(connection.client, request, connection.listener)
            ?: connection.client.newWebSocket(request, connection.listener)
        } catch (exception: Throwable) {
          synchronized(lifecycleLock) {
            connection.socketCreationPending = false
            connection.retire()
          }
          throw exception
        }
      synchronized(lifecycleLock) {
        connection.socketCreationPending = false
        if (connection.transportFinished) {
          // The transport ended while the socket was being created.
          connection.closedDeferred.complete(Unit)
        } else {
          connection.socket = createdSocket
          // The connection went stale while the socket was being created.
          if (
            !context.isActive ||
            connection.state.get() != GatewaySession.ConnectionState.CONNECTING ||
            desired !== connection.target ||
            currentConnection !== connection
          ) {
            // retire returns the socket to cancel, and the cancel happens after lifecycleLock is
            // released.
            socketToCancel = connection.retire()
          }
        }
      }
    }
  } catch (exception: Throwable) {
    // Even on failure, any socket already retired is still cancelled before rethrowing.
    connection.cancelSocket(socketToCancel)
    throw exception
  }
  connection.cancelSocket(socketToCancel)
  // finishTransport fails this deferred if the transport ends before the handshake completes.
  connection.connectDeferred.await()
}
