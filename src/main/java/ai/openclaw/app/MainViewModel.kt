package ai.openclaw.app

import ai.openclaw.app.chat.ChatComposerOwner
import ai.openclaw.app.ui.chat.shouldMigrateComposerDraft

/** State key under which composer text drafts are stored. */
private const val CHAT_COMPOSER_DRAFTS_STATE_KEY = "chat-composer-text-drafts"

/** Maximum number of pending chat shares. */
const val MAX_PENDING_CHAT_SHARES = 16

fun claimChatDraftForOwner(
  draft: ChatDraft,
  owner: ChatComposerOwner,
  mainSessionKey: String,
): ChatDraft? {
  // A draft with no owner goes to any owner unchanged.
  val capturedOwner = draft.owner ?: return draft
  if (capturedOwner == owner) return draft
  // Another owner's draft is re-owned if migration applies; otherwise null means not claimable.
  return if (shouldMigrateComposerDraft(capturedOwner, owner, mainSessionKey)) {
    draft.copy(owner = owner)
  } else {
    null
  }
}

/**
 * Clears only the pending send whose id matches completedId; a null or other send passes through.
 */
fun clearCompletedAssistantAutoSend(
  current: PendingAssistantAutoSend?,
  completedId: String,
): PendingAssistantAutoSend? = current?.takeUnless { it.id == completedId }

/**
 * Puts a refused prompt in front of the existing composer text, unless the
 * prompt is blank or equals that text.
 */
fun retainRefusedAssistantPrompt(prompt: String, existing: String): String =
  when {
    existing.isBlank() -> prompt
    prompt.isBlank() || existing == prompt -> existing
    else -> "$prompt\n\n$existing"
  }

fun shouldStartRuntimeOnForeground(foreground: Boolean, onboardingCompleted: Boolean): Boolean =
  foreground && onboardingCompleted
