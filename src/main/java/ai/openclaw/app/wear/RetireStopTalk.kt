/*
 * Stops the owner's talk on the connection and discards any exception it throws.
 */
package ai.openclaw.app.wear

internal suspend fun retireStopTalk(
  connection: WearRealtimeChannelRegistry.Connection,
  owner: WearRealtimeAttemptOwner,
) {
  runCatching {
    connection.stopTalk(owner)
  }
}
