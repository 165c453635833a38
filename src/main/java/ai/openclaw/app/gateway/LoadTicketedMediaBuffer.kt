/*
 * Downloads ticketed gateway media into memory, returning null whenever the request cannot be
 * resolved, fails, has the wrong MIME type or exceeds the kind's byte limit. A 202 reply for a
 * playback rendition is retried after a delay from the retry state until it stops allowing
 * attempts, then null.
 */
package ai.openclaw.app.gateway

import java.net.HttpURLConnection
import java.util.Locale
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.delay

import okhttp3.Request

import okio.Buffer

internal suspend fun GatewaySession.Connection.loadTicketedMediaBuffer(
  ticketedPath: String,
  playbackRendition: Boolean,
  kind: GatewayMediaKind,
): GatewayLoadedMedia.Buffered? {
  val request = resolveTicketedMediaRequest(ticketedPath, playbackRendition) ?: return null
  val httpRequest =
    Request.Builder().url(request.url).header("Accept", "${kind.wireValue}/*").apply {
      for ((name, value) in request.headers) {
        header(name, value)
      }
    }
  val playbackRetry = GatewayPlaybackRetryState()
  while (playbackRetry.canAttempt()) {
    val call = client.newCall(httpRequest.build())
    call.timeout().timeout(20L, TimeUnit.SECONDS)
    val delayMs =
      call.execute().use { response ->
        if (response.code == HttpURLConnection.HTTP_ACCEPTED && playbackRendition) {
          // The delay is returned out of use so the response is closed before waiting.
          return@use playbackRetry.nextDelayMs()
        }
        if (!response.isSuccessful) {
          return null
        }
        val mimeType =
          response.body.contentType()?.let { "${it.type}/${it.subtype}" }?.lowercase(Locale.ROOT) ?: return null
        if (!mimeType.startsWith("${kind.wireValue}/")) {
          return null
        }
        val limit = kind.maximumBufferedBytes
        if (response.body.contentLength() > limit) {
          return null
        }
        val buffer = Buffer()
        val source = response.body.source()
        var total = 0L
        while (true) {
          // Reads at most one byte past the limit: with limit 100 and total 100, the request is 1
          // byte, enough to see overflow without buffering more.
          val read = source.read(buffer, minOf(8_192L, limit + 1L - total))
          if (read == -1L) {
            return bufferedMedia(buffer.readByteArray(), mimeType)
          }
          total += read
          if (total > limit) {
            return null
          }
        }
      } ?: return null
    // The use block ends in the read loop, so its type is Any; what reaches here is the Long delay.
    delay(delayMs as Long)
  }
  return null
}
