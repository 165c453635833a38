package ai.openclaw.app.gateway

import okhttp3.Request
import okhttp3.Response

/**
 * Authorization by an ingress in front of the gateway (a proxy that wants its own headers). The
 * connection asks it once for the upgrade and checks it on every call of its client; what it throws
 * should be an IOException (see [GatewayExternalAuthorizationException]).
 */
interface GatewayIngressAuthorization {
  /** The upgrade request with the ingress's headers added; the URL must stay the same. */
  suspend fun authorizeUpgrade(request: Request): Request

  /** Throws when the authorization used for [request] is no longer current. */
  fun requireCurrent(request: Request)

  /** The error to fail the call with when the ingress refused [response], else null. */
  fun rejection(response: Response): Throwable?
}
