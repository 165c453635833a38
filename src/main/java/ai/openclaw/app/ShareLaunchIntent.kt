package ai.openclaw.app

import android.content.Intent
import android.net.Uri
import android.os.Build

/**
 * Reads a share from another app (ACTION_SEND or ACTION_SEND_MULTIPLE): its text and the streams
 * it carries. A stream whose type ([mimeType], else the intent's) is unknown or a wildcard is
 * dropped and counted. Null when the intent is no share or carries nothing.
 */
internal fun parseShareLaunchIntent(intent: Intent, mimeType: (Uri) -> String?): ShareLaunchRequest? {
  val uris =
    when (intent.action) {
      Intent.ACTION_SEND -> listOfNotNull(intent.streamExtra())
      Intent.ACTION_SEND_MULTIPLE -> intent.streamListExtra()
      else -> return null
    }
  val text = intent.getCharSequenceExtra(Intent.EXTRA_TEXT)?.toString()?.takeIf { it.isNotBlank() }
  val attachments = uris.mapNotNull { uri ->
    val type = (mimeType(uri) ?: intent.type)?.lowercase()?.takeUnless { it.isBlank() || it.endsWith("/*") }
    type?.let { SharedAttachment(uri, sharedAttachmentKind(it), it) }
  }
  if (text == null && uris.isEmpty()) return null
  return ShareLaunchRequest(text, attachments, uris.size - attachments.size)
}

private fun sharedAttachmentKind(mimeType: String): SharedAttachmentKind =
  when (mimeType.substringBefore('/')) {
    "image" -> SharedAttachmentKind.Image
    "audio" -> SharedAttachmentKind.Audio
    "video" -> SharedAttachmentKind.Video
    else -> SharedAttachmentKind.Document
  }

@Suppress("DEPRECATION")
private fun Intent.streamExtra(): Uri? =
  if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java) else getParcelableExtra(Intent.EXTRA_STREAM)

@Suppress("DEPRECATION")
private fun Intent.streamListExtra(): List<Uri> =
  (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri::class.java) else getParcelableArrayListExtra(Intent.EXTRA_STREAM))
    .orEmpty()
