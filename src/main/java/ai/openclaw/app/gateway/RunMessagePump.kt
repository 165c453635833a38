package ai.openclaw.app.gateway

import android.util.Log

import java.util.concurrent.CancellationException

/**
 * Drains [incomingMessages]; a failure while handling one message is logged so that
 * it does not stop the pump.
 */
internal suspend fun GatewaySession.Connection.runMessagePump() {
  for (msg in incomingMessages) {
    try {
      handleMessage(msg)
    } catch (ce: CancellationException) {
      // Cancellation is rethrown so the pump stops when its coroutine is cancelled.
      throw ce
    } catch (err: Throwable) {
      Log.w(loggerTag, "gateway message handling failed: ${err.message ?: err::class.java.simpleName}")
    }
  }
}
