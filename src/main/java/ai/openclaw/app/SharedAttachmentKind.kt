package ai.openclaw.app

/** Attachment category of a shared item. */
enum class SharedAttachmentKind {
  /**
   * Category only; the exact MIME type travels separately in SharedAttachment.
   */
  Image,
  Audio,
  Video,
  Document,
}
