/*
 * OkHttp event listener that keeps connection.ingressCalls in step with in-flight calls, adding
 * each call on start and removing it when it ends or fails.
 */
package ai.openclaw.app.gateway

import java.io.IOException
import okhttp3.Call
import okhttp3.EventListener

internal class IngressCallTracker(
    private val connection: GatewaySession.Connection,
) : EventListener() {
  override fun callStart(call: Call) {
    connection.ingressCalls.add(call)
  }

  override fun callEnd(call: Call) {
    connection.ingressCalls.remove(call)
  }

  override fun callFailed(call: Call, ioe: IOException) {
    connection.ingressCalls.remove(call)
  }
}
