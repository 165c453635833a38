package ai.openclaw.app.gateway

/**
 * Suspends until the connect challenge arrives, rethrowing the deferred's failure if it failed.
 */
internal suspend fun GatewaySession.Connection.awaitConnectChallengeDeferred(): GatewaySession.ConnectChallenge {
  return connectChallengeDeferred.await()
}
