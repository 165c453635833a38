/*
 * Always throws IllegalStateException reporting the gateway closed, and never returns a request.
 */
package ai.openclaw.app.gateway

import okhttp3.Request

internal suspend fun gatewayClosedRequest(): Request {
  error("Gateway closed")
}
