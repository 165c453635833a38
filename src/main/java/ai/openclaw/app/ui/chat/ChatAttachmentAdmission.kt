/*
 * Result of admitting attachments: the ones kept and a count of those omitted.
 */
package ai.openclaw.app.ui.chat

data class ChatAttachmentAdmission(
  val accepted: List<PendingAttachment>,
  val omittedCount: Int,
)
