/*
 * Rewrites the upgrade request through ingress authorization when present, otherwise returns it
 * unchanged.
 */
package ai.openclaw.app.gateway

import okhttp3.Request

internal suspend fun GatewaySession.Connection.authorizeOriginalRequest(initial: Request): Request {
  return ingressAuthorization?.authorizeUpgrade(initial) ?: passRequest(initial)
}
