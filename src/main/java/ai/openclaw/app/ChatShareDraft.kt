/*
 * Holds an id, optional shared text, attachments and a dropped-attachment count.
 */
package ai.openclaw.app

data class ChatShareDraft(
  val id: Long,
  val text: String?,
  val attachments: List<SharedAttachment>,
  val droppedAttachmentCount: Int,
)
