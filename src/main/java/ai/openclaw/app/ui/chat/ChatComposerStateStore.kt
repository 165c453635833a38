package ai.openclaw.app.ui.chat

import ai.openclaw.app.chat.ChatComposerOwner
import ai.openclaw.app.retainRefusedAssistantPrompt
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * The composers' state, by owner: text drafts, staged attachments, sends on their way into the
 * outbox and the media acquisitions (recordings, captures) running for them.
 */
class ChatComposerStateStore {
  private val lock = Any()
  private val _snapshot = MutableStateFlow(ChatComposerDraftSnapshot())
  internal val snapshot: StateFlow<ChatComposerDraftSnapshot> = _snapshot.asStateFlow()
  private val _attachments = MutableStateFlow<Map<ChatComposerOwner, List<PendingAttachment>>>(emptyMap())
  val attachments: StateFlow<Map<ChatComposerOwner, List<PendingAttachment>>> = _attachments.asStateFlow()
  private val mediaAcquisitions = HashMap<String, ChatComposerOwner>()

  fun draft(owner: ChatComposerOwner): String = _snapshot.value.drafts[owner].orEmpty()

  fun setDraft(owner: ChatComposerOwner, text: String) = synchronized(lock) {
    val drafts = _snapshot.value.drafts
    _snapshot.value = _snapshot.value.copy(drafts = if (text.isEmpty()) drafts - owner else drafts + (owner to text))
  }

  fun attachments(owner: ChatComposerOwner): List<PendingAttachment> = _attachments.value[owner].orEmpty()

  fun setAttachments(owner: ChatComposerOwner, attachments: List<PendingAttachment>) = synchronized(lock) {
    _attachments.value = if (attachments.isEmpty()) _attachments.value - owner else _attachments.value + (owner to attachments)
  }

  /** Takes [owner]'s text and attachments out of the composer as a send under [commandId]; null when there is nothing to send. */
  fun beginSend(owner: ChatComposerOwner, commandId: String): PendingChatComposerSend? = synchronized(lock) {
    val text = draft(owner).trim()
    val attachments = attachments(owner)
    if (text.isEmpty() && attachments.isEmpty()) return null
    setDraft(owner, "")
    setAttachments(owner, emptyList())
    PendingChatComposerSend(commandId, owner, text, attachments).also {
      _snapshot.value = _snapshot.value.copy(pendingSends = _snapshot.value.pendingSends + it)
    }
  }

  /** Settles a send: admitted, it is gone; refused, its text and attachments return to its composer. */
  fun resolveRecoveredSend(commandId: String, owner: ChatComposerOwner, admitted: Boolean) = synchronized(lock) {
    val send = _snapshot.value.pendingSends.firstOrNull { it.commandId == commandId && it.owner == owner } ?: return
    _snapshot.value = _snapshot.value.copy(pendingSends = _snapshot.value.pendingSends - send)
    if (!admitted) {
      setDraft(owner, retainRefusedAssistantPrompt(send.text, draft(owner)))
      setAttachments(owner, send.attachments + attachments(owner).filterNot { staged -> send.attachments.any { it.id == staged.id } })
    }
  }

  /** Drops every composer state of the owners that [matches] selects. */
  fun removeOwners(matches: (ChatComposerOwner) -> Boolean) = synchronized(lock) {
    _snapshot.value = ChatComposerDraftSnapshot(
      drafts = _snapshot.value.drafts.filterKeys { !matches(it) },
      pendingSends = _snapshot.value.pendingSends.filterNot { matches(it.owner) },
    )
    _attachments.value = _attachments.value.filterKeys { !matches(it) }
    mediaAcquisitions.values.removeAll { matches(it) }
  }

  /** Starts a media acquisition for [owner]; null while another one runs. */
  fun beginMediaAcquisition(owner: ChatComposerOwner): String? = synchronized(lock) {
    if (mediaAcquisitions.isNotEmpty()) return null
    UUID.randomUUID().toString().also { mediaAcquisitions[it] = owner }
  }

  fun cancelMediaAcquisition(id: String) {
    synchronized(lock) { mediaAcquisitions.remove(id) }
  }

  fun isMediaAcquisitionActive(id: String): Boolean = synchronized(lock) { id in mediaAcquisitions }
}

/** Keeps the attachments the outbox can carry; the others are counted as omitted. */
fun admitChatAttachments(candidates: List<PendingAttachment>, maximumBytes: Long): ChatAttachmentAdmission {
  val accepted = candidates.filter { it.base64.length / 4L * 3L <= maximumBytes }
  return ChatAttachmentAdmission(accepted, candidates.size - accepted.size)
}
