package ai.openclaw.app.gateway

// Closes the connection, then waits for the work it owns to finish.
internal class CloseConnectionAndJoin(
  private val conn: GatewaySession.Connection,
) {
  suspend operator fun invoke() {
    conn.closeQuietly()
    // Close first, then join, so this returns only after owned work ends.
    conn.joinOwnedWork()
  }
}
