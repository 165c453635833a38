/*
 * Cancels the socket immediately, discarding queued messages rather than closing it gracefully.
 */
package ai.openclaw.app.gateway

import okhttp3.WebSocket

internal suspend fun cancelWebSocket(socket: WebSocket) {
  socket.cancel()
}
