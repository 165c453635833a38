/*
 * Answers the server's connect challenge with its nonce; any failure fails connectDeferred and
 * closes quietly.
 */
package ai.openclaw.app.gateway

internal suspend fun GatewaySession.Connection.runConnectAfterOpen() {
  try {
    val nonce = awaitConnectChallenge()
    sendConnect(nonce)
  } catch (err: Throwable) {
    connectDeferred.completeExceptionally(err)
    closeQuietly()
  }
}
