package ai.openclaw.app.gateway

import kotlinx.coroutines.Job

// Waits for earlier cleanup and the closed connection's work, then reports
// "Offline" if no connection is desired any more.
internal class ScheduleDisconnectCleanup(
  private val previousCleanup: Job?,
  private val jobToJoin: Job?,
  private val closedConnection: GatewaySession.Connection?,
  private val session: GatewaySession,
) {
  suspend operator fun invoke() {
    // Finish only after the previous cleanup, so cleanups complete in order.
    previousCleanup?.join()
    jobToJoin?.join()
    closedConnection?.joinOwnedWork()
    // desired is read under notificationLock; if a connection was requested meanwhile, state is
    // left untouched.
    synchronized(session.notificationLock) {
      if (session.desired == null) {
        session.pluginSurfaceUrls = emptyMap()
        session.sessionRouting = null
        session.onDisconnected("Offline")
      }
    }
  }
}
