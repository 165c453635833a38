/*
 * Performs a GET, following redirects itself so that each hop's host must pass hostPolicy, with
 * every hop sharing one deadline. Each failed check, whether a bad URL, a rejected host, an
 * expired deadline, a non-success status, or a missing or disallowed content type, yields null. A
 * success wraps the body bytes with the final URL, the lowercased MIME type and the charset.
 */
package ai.openclaw.app.ui.image

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import java.util.Locale
import java.util.concurrent.TimeUnit

internal class SafeWebFetcher(
  private val client: OkHttpClient = safePublicHttpClient,
  private val timeoutMillis: Long = 6000L,
  private val hostPolicy: (HttpUrl) -> Boolean = { it.isPubliclyRoutableHost() },
) {
  suspend fun fetch(
    originalUrl: String,
    accept: String,
    allowedContentTypes: Set<String>,
    maxBytes: Int,
    rejectOversizedBody: Boolean,
  ): SafeWebBody? = withContext(Dispatchers.IO) {
    var currentUrl = originalUrl.toHttpUrlOrNull() ?: return@withContext null
    // Only the starting URL is checked here; each redirect target goes through resolveRedirect
    // with the same policy.
    if (!hostPolicy(currentUrl)) return@withContext null
    val deadlineNanos = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(timeoutMillis)

    // One initial request plus up to three redirects, all sharing a single deadline.
    repeat(4) { redirectCount ->
      val remainingNanos = deadlineNanos - System.nanoTime()
      // With the 6000 ms default, if a first hop takes 4000 ms, the next hop gets about 2000 ms.
      if (remainingNanos <= 0L) return@withContext null
      val request = Request.Builder()
        .url(currentUrl)
        .header("Accept", accept)
        .get()
        .build()
      val call = client.newCall(request)
      // The call timeout spans the whole call, including the body read, so no single hop can
      // outlast the shared deadline.
      call.timeout().timeout(remainingNanos, TimeUnit.NANOSECONDS)
      // A response passed to onLateResult is closed here, and a null result ends the fetch.
      val response = call.readCancellable(onLateResult = { it.close() }) { call.execute() } ?: return@withContext null

      response.use {
        if (response.isRedirect) {
          // redirectCount 3 is the fourth request, so a redirect at that point would be a fourth
          // redirect.
          if (redirectCount >= 3) {
            return@withContext null
          }
          val next = resolveRedirect(
            currentUrl = currentUrl,
            location = response.header("Location"),
            hostPolicy = hostPolicy,
          )
          if (next == null) return@withContext null
          currentUrl = next
          // This ends only the current iteration, and use still closes the redirect response
          // before the next hop.
          return@repeat
        }

        if (!response.isSuccessful) {
          return@withContext null
        }
        val contentType = response.body.contentType()
        if (contentType == null) {
          return@withContext null
        }
        // Parameters are dropped, so "Text/HTML; charset=utf-8" matches "text/html", which means
        // allowedContentTypes entries must be lowercase.
        val mimeType = "${contentType.type}/${contentType.subtype}".lowercase(Locale.US)
        if (mimeType !in allowedContentTypes) {
          return@withContext null
        }

        val bytes = call.readCancellable {
          response.body.readBody(maxBytes, rejectOversizedBody)
        }
        // If the body read returns null, the fetch returns null.
        return@withContext bytes?.let {
          SafeWebBody(
            url = currentUrl,
            bytes = it,
            charset = contentType.charset(Charsets.UTF_8) ?: Charsets.UTF_8,
            contentType = mimeType,
          )
        }
      }
    }
    null
  }
}
