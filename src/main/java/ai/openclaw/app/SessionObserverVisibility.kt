/*
 * Sends this client's visibility to the gateway through a captured request lease, under a mutex,
 * and skips the call when that visibility was already sent on a lease that is still current.
 */
package ai.openclaw.app

import ai.openclaw.app.gateway.GatewayMethod
import ai.openclaw.app.gateway.GatewaySession
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/** Reports this client's visibility to the gateway, re-sending it when the visibility or the lease changes. */
internal class SessionObserverVisibility(
  private val isVisible: () -> Boolean,
  private val captureLease: () -> GatewaySession.RequestLease?,
) {
  private val mutex = Mutex()
  private var appliedLease: GatewaySession.RequestLease? = null
  private var appliedVisibility: Boolean? = null

  suspend fun sync() = mutex.withLock {
    val lease = captureLease() ?: return@withLock
    val visible = isVisible()
    val current = appliedLease
    // Sends again whenever visibility changed or the last applied lease is no longer current.
    if (appliedVisibility == visible && current?.isCurrent() == true) return@withLock

    // Cleared first so that if the request throws, nothing counts as applied and the next sync
    // retries.
    appliedLease = null
    appliedVisibility = null
    lease.request(
      method = GatewayMethod.SessionsObserverVisibility.rawValue,
      paramsJson = """{"visible":$visible}""",
    )
    appliedLease = lease
    appliedVisibility = visible
  }
}
