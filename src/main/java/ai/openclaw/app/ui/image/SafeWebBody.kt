/*
 * Carries fetched body bytes with their final URL, charset and MIME type.
 */
package ai.openclaw.app.ui.image

import okhttp3.HttpUrl
import java.nio.charset.Charset

data class SafeWebBody(
  val url: HttpUrl,
  val bytes: ByteArray,
  val charset: Charset,
  val contentType: String,
)
