package ai.openclaw.app

import android.net.Uri

/**
 * One attachment accepted from a share intent.
 *
 * @property uri Source URI of the attachment.
 * @property kind Attachment category.
 * @property mimeType MIME type of the attachment.
 */
data class SharedAttachment(
  val uri: Uri,
  val kind: SharedAttachmentKind,
  val mimeType: String,
)
