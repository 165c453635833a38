package ai.openclaw.app

/**
 * Snapshot of a system share intent.
 *
 * @property text Shared plain text, if any.
 * @property attachments Attachments accepted from the share.
 * @property droppedAttachmentCount Number of supplied attachments that were not accepted.
 */
internal data class ShareLaunchRequest(
  val text: String?,
  val attachments: List<SharedAttachment>,
  val droppedAttachmentCount: Int,
)
