/*
 * OkHttp interceptor that checks closed state and authorization both before and after the network
 * call, so a close or authorization change during the request still fails it.
 */
package ai.openclaw.app.gateway

import okhttp3.Interceptor
import okhttp3.Response

internal class ConnectionAuthorizationInterceptor(
  private val connection: GatewaySession.Connection,
  private val authorization: GatewayIngressAuthorization,
) : Interceptor {
  override fun intercept(chain: Interceptor.Chain): Response {
    val request = chain.request()
    if (connection.state.get() == GatewaySession.ConnectionState.CLOSED) {
      throw GatewayExternalAuthorizationException()
    }
    authorization.requireCurrent(request)
    val response = chain.proceed(request)
    // Once proceed has returned, any failure here leaves the response unowned, so it must be
    // released before rethrowing.
    try {
      if (connection.state.get() == GatewaySession.ConnectionState.CLOSED) {
        throw GatewayExternalAuthorizationException()
      }
      authorization.requireCurrent(request)
      // A response the authorization rejects becomes its thrown error instead of being returned.
      authorization.rejection(response)?.let { throw it }
      return response
    } catch (error: Throwable) {
      // Release the response and its underlying socket before rethrowing.
      runCatching { response.close() }
      // Each close runs in its own runCatching so one failing step does not skip the rest.
      runCatching { response.socket?.sink?.close() }
      runCatching { response.socket?.source?.close() }
      throw error
    }
  }
}
