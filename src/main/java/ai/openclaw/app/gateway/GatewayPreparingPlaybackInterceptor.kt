/*
 * Retries a request for as long as the server answers 202, closing each interim response and
 * sleeping between attempts. A fresh retry state per call decides whether another attempt is
 * allowed and how long to wait, and the clock and sleeper can be swapped in.
 */
package ai.openclaw.app.gateway

import android.os.SystemClock
import java.io.IOException
import java.net.HttpURLConnection
import okhttp3.Interceptor
import okhttp3.Response

internal class GatewayPreparingPlaybackInterceptor(
  private val nowMs: () -> Long = { SystemClock.elapsedRealtime() },
  private val sleepMs: (Long) -> Unit = { delayMs -> Thread.sleep(delayMs) },
) : Interceptor {
  override fun intercept(chain: Interceptor.Chain): Response {
    val retry = GatewayPlaybackRetryState(startedAtMs = nowMs())
    while (retry.canAttempt(nowMs())) {
      val response = chain.proceed(chain.request())
      // 202 means the playback is still being prepared; anything else is final.
      if (response.code != HttpURLConnection.HTTP_ACCEPTED) {
        return response
      }

      val retryDelayMs = retry.nextDelayMs(nowMs())
      // A null delay means no further wait is allowed, so the last 202 is returned to the caller
      // unchanged.
      if (retryDelayMs == null) {
        return response
      }

      response.close()
      try {
        sleepMs(retryDelayMs)
      } catch (error: InterruptedException) {
        Thread.currentThread().interrupt()
        throw IOException("playback preparation interrupted", error)
      }
    }
    throw IOException("playback preparation timed out")
  }
}
