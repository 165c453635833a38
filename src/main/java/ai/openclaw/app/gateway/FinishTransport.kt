/*
 * Tears down a connection after its transport ends: it waits for the message pump, then either
 * joins the handshake or fails the pending challenge. It notifies only if this connection is still
 * current.
 */
package ai.openclaw.app.gateway

internal suspend fun GatewaySession.finishTransport(
  connection: GatewaySession.Connection,
  connectError: Throwable,
  shouldNotify: Boolean,
  message: String,
) {
  try {
    connection.messagePumpJob.join()
    if (connection.connectResponseAccepted.get()) connection.connectHandshakeJob?.join() else connection.connectChallengeDeferred.completeExceptionally(connectError)
    synchronized(notificationLock) {
      if (shouldNotify && currentConnection === connection && desired === connection.target) onDisconnected.invoke(message)
    }
  } finally {
    connection.connectDeferred.completeExceptionally(connectError)
    synchronized(lifecycleLock) {
      connection.transportFinished = true
      connection.socket = null
      // If connect() is still creating the socket, it completes closedDeferred itself once it sees
      // transportFinished.
      if (!connection.socketCreationPending) connection.closedDeferred.complete(Unit)
    }
  }
}
