/*
 * OkHttp interceptor that refuses any request once the connection is CLOSED by throwing an
 * authorization exception, then makes the authorization confirm the request is current before it
 * proceeds.
 */
package ai.openclaw.app.gateway

import okhttp3.Interceptor
import okhttp3.Response

internal class ClosedCheckInterceptor(
  private val connection: GatewaySession.Connection,
  private val authorization: GatewayIngressAuthorization,
) : Interceptor {
  override fun intercept(chain: Interceptor.Chain): Response {
    if (connection.state.get() == GatewaySession.ConnectionState.CLOSED) {
      throw GatewayExternalAuthorizationException()
    }
    authorization.requireCurrent(chain.request())
    return chain.proceed(chain.request())
  }
}
