/*
 * Carries draft text for a chat composer, with its placement and an optional owner, expected
 * existing text, empty-text flag and attachment set.
 */
package ai.openclaw.app

import ai.openclaw.app.chat.ChatComposerOwner
import ai.openclaw.app.ui.chat.PendingAttachment

data class ChatDraft(
  val text: String,
  val placement: ChatDraftPlacement,
  val owner: ChatComposerOwner? = null,
  val expectedExistingText: String? = null,
  val acceptsEmptyText: Boolean = false,
  /**
   * Optional full attachment set to adopt with [text].
   */
  val attachments: List<PendingAttachment>? = null,
)
