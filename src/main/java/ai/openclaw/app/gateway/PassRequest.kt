/*
 * Returns the request unchanged, the fallback when no ingress authorization exists.
 */
package ai.openclaw.app.gateway

import okhttp3.Request

internal suspend fun passRequest(initial: Request): Request {
  return initial
}
