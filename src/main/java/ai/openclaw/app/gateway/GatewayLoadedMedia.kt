/*
 * Represents loaded media either as in-memory bytes or as a URL to fetch, each carrying request
 * headers and an HTTP client.
 */
package ai.openclaw.app.gateway

import okhttp3.OkHttpClient

sealed interface GatewayLoadedMedia {
  data class Buffered(
    val bytes: ByteArray,
    val mimeType: String,
    val headers: Map<String, String>,
    val client: OkHttpClient,
  ) : GatewayLoadedMedia

  /**
   * Unlike the buffered form, the MIME type may be absent.
   */
  data class Streaming(
    val url: String,
    val headers: Map<String, String>,
    val client: OkHttpClient,
    val mimeType: String?,
    val retryPreparingPlayback: Boolean,
  ) : GatewayLoadedMedia
}
