/*
 * Closes the transport and returns true only if close finished without throwing.
 */
package ai.openclaw.app.wear

internal suspend fun retireClosedWithinHandoff(
  connection: WearRealtimeChannelRegistry.Connection,
  transport: WearRealtimeChannelTransport,
): Boolean =
  runCatching {
    connection.close(transport)
  }.isSuccess
