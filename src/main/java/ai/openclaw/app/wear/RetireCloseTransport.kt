/*
 * Closes the connection's transport and discards any exception the close throws.
 */
package ai.openclaw.app.wear

internal suspend fun retireCloseTransport(
  connection: WearRealtimeChannelRegistry.Connection,
  transport: WearRealtimeChannelTransport,
) {
  runCatching {
    connection.close(transport)
  }
}
