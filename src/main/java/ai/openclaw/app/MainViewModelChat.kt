package ai.openclaw.app

import ai.openclaw.app.chat.ChatComposerOwner
import ai.openclaw.app.chat.ChatController
import ai.openclaw.app.chat.ChatOutboxEnqueueResult
import ai.openclaw.app.chat.OUTBOX_MAX_ATTACHMENT_BYTES
import ai.openclaw.app.chat.OutboxAttachmentPayload
import ai.openclaw.app.i18n.nativeString
import ai.openclaw.app.ui.chat.PendingAttachment
import ai.openclaw.app.ui.chat.admitChatAttachments
import android.content.Intent
import androidx.lifecycle.viewModelScope
import java.util.Base64
import java.util.UUID
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// The chat actions of MainViewModel: the composer's sends, the open session's abort, branches,
// model and reactions, and shares from other apps.

/** The chat of the runtime, once there is one. */
val MainViewModel.chatController: ChatController? get() = nodeApp.runtime.value?.chat

/** The composer the user has open: the chat's session on the selected gateway. */
fun MainViewModel.currentChatComposerOwner(): ChatComposerOwner? {
  val runtime = nodeApp.runtime.value ?: return null
  val gatewayId = runtime.selectedEndpoint.value?.stableId ?: return null
  return ChatComposerOwner(gatewayId, runtime.chat.agentId.value, runtime.chat.sessionKey.value)
}

fun MainViewModel.isCurrentChatComposerOwner(owner: ChatComposerOwner): Boolean = currentChatComposerOwner() == owner

/** Sends what [owner]'s composer holds; a send the outbox refuses comes back to the composer. */
fun MainViewModel.sendChat(owner: ChatComposerOwner) {
  if (!isCurrentChatComposerOwner(owner)) return
  val send = chatComposerState.beginSend(owner, UUID.randomUUID().toString()) ?: return
  viewModelScope.launch {
    val result = enqueueChat(send.text, send.attachments, send.commandId)
    chatComposerState.resolveRecoveredSend(send.commandId, send.owner, admitted = result is ChatOutboxEnqueueResult.Queued)
  }
}

/**
 * Sends [prompt] (from the assistant entry point) on its own; if the outbox refuses it, it is put
 * in front of the composer's text, so nothing the user asked for is lost.
 */
fun MainViewModel.requestAssistantAutoSend(prompt: String) {
  val send = PendingAssistantAutoSend(UUID.randomUUID().toString(), prompt)
  pendingAssistantAutoSend = send
  viewModelScope.launch {
    ensureRuntime()
    val owner = currentChatComposerOwner()
    val result = enqueueChat(prompt, emptyList(), send.id)
    if (result !is ChatOutboxEnqueueResult.Queued && owner != null) {
      chatComposerState.setDraft(owner, retainRefusedAssistantPrompt(prompt, chatComposerState.draft(owner)))
    }
    pendingAssistantAutoSend = clearCompletedAssistantAutoSend(pendingAssistantAutoSend, send.id)
  }
}

private suspend fun MainViewModel.enqueueChat(
  text: String,
  attachments: List<PendingAttachment>,
  commandId: String,
): ChatOutboxEnqueueResult {
  val result =
    try {
      ensureRuntime().chat.sendMessage(text, attachments.map { it.toOutboxPayload() }, commandId)
    } catch (err: CancellationException) {
      throw err
    } catch (_: Exception) {
      ChatOutboxEnqueueResult.Unavailable
    }
  _chatNotice.value =
    when (result) {
      is ChatOutboxEnqueueResult.Queued -> null
      ChatOutboxEnqueueResult.QueueFull -> nativeString("Too many messages are waiting to be sent.")
      ChatOutboxEnqueueResult.AttachmentsTooLarge, ChatOutboxEnqueueResult.StorageFull ->
        nativeString("The attachments are too large to send.")
      ChatOutboxEnqueueResult.Unavailable -> nativeString("Choose a gateway to chat with.")
    }
  return result
}

private fun PendingAttachment.toOutboxPayload() =
  OutboxAttachmentPayload(type, mimeType, fileName, null, Base64.getDecoder().decode(base64))

fun MainViewModel.abortChat() {
  viewModelScope.launch { chatController?.abort() }
}

suspend fun MainViewModel.refreshChatSessionBranches() {
  chatController?.refreshSessionBranches()
}

/** Whether [leafEntryId] is another branch of the session [owner] still has open, as the picker showed it. */
fun MainViewModel.canSwitchChatSessionBranch(owner: ChatComposerOwner, selectionGeneration: Long, leafEntryId: String): Boolean {
  val chat = chatController ?: return false
  return isCurrentChatComposerOwner(owner) &&
    chat.selectionGeneration == selectionGeneration &&
    chat.branches.value.any { it.leafEntryId == leafEntryId && !it.active }
}

suspend fun MainViewModel.switchChatSessionBranch(leafEntryId: String): Boolean =
  chatController?.switchSessionBranch(leafEntryId) == true

fun MainViewModel.setChatModel(modelRef: String) {
  val chat = chatController ?: return
  viewModelScope.launch { chat.setSessionModelAwait(chat.sessionKey.value, modelRef) }
}

/** Adds this device's [emoji] reaction to a message, or takes it back when it is there. */
fun MainViewModel.toggleChatReaction(messageId: String, emoji: String) {
  val chat = chatController ?: return
  val viewer = chat.reactionViewerId()
  val mine = chat.reactions.value[messageId].orEmpty().any { it.emoji == emoji && viewer in it.actorIds }
  viewModelScope.launch { chat.setMessageReaction(messageId, emoji, remove = mine) }
}

/** Puts [text] (a message replied to) into the open composer as a quote, before what it holds. */
fun MainViewModel.quoteChatMessage(text: String) {
  val owner = currentChatComposerOwner() ?: return
  val quoted = text.lines().joinToString("\n") { "> $it" }
  chatComposerState.setDraft(owner, nativeString("\$quoted\n\n", quoted) + chatComposerState.draft(owner))
}

/** Forks the open session at its entry [entryId] and opens the fork. */
fun MainViewModel.forkChatFromMessage(entryId: String) {
  val chat = chatController ?: return
  val sessionKey = chat.sessionKey.value
  val agentId = chat.agentId.value
  viewModelScope.launch {
    try {
      ensureRuntime().forkChatSession(sessionKey, agentId, chat.inFlightRuns.value.isNotEmpty(), entryId)?.let { switchChatSession(it, agentId) }
    } catch (err: CancellationException) {
      throw err
    } catch (err: Exception) {
      chat.updateErrorText(err.message)
    }
  }
}

fun MainViewModel.retryChatOutbox(id: String) {
  viewModelScope.launch { chatController?.retryOutboxCommand(id) }
}

fun MainViewModel.deleteChatOutbox(id: String) {
  viewModelScope.launch { chatController?.deleteOutboxCommand(id) }
}

/**
 * Puts [draft] into the open composer if it is for it (or for the main session under its short
 * key); false when it belongs to another composer or the composer text changed meanwhile.
 */
fun MainViewModel.applyChatDraft(draft: ChatDraft): Boolean {
  val owner = currentChatComposerOwner() ?: return false
  val claimed = claimChatDraftForOwner(draft, owner, chatController?.mainSessionKey ?: return false) ?: return false
  val existing = chatComposerState.draft(owner)
  if (claimed.expectedExistingText != null && claimed.expectedExistingText != existing) return false
  if (claimed.text.isEmpty() && !claimed.acceptsEmptyText) return false
  chatComposerState.setDraft(
    owner,
    when (claimed.placement) {
      ChatDraftPlacement.Replace -> claimed.text
      ChatDraftPlacement.BeforeExisting -> retainRefusedAssistantPrompt(claimed.text, existing)
    },
  )
  claimed.attachments?.let { chatComposerState.setAttachments(owner, it) }
  return true
}

/** Takes a share from another app into the queue of the open composer; false when refused. */
fun MainViewModel.acceptChatShare(intent: Intent): Boolean {
  val request = ShareLaunchRequestLoader(intent, this).load() ?: return false
  val owner = currentChatComposerOwner()
  if (owner == null) {
    _chatNotice.value = nativeString("Choose a gateway to chat with.")
    return false
  }
  val draft = ChatShareDraft(nextChatShareId.incrementAndGet(), request.text, request.attachments, request.droppedAttachmentCount)
  if (!chatShareQueue.enqueue(draft, owner)) {
    _chatNotice.value = nativeString("Too many shares are waiting for the chat.")
    return false
  }
  return true
}

/** Moves the shares queued for [owner] into its composer, oldest first. */
suspend fun MainViewModel.takeChatShares(owner: ChatComposerOwner) {
  while (true) {
    val head = chatShareQueue.queued.value.firstOrNull { chatShareQueue.ownerOf(it.id) == owner } ?: return
    var omitted = head.droppedAttachmentCount
    val taken =
      chatShareQueue.withHeadLease(head.id, owner) {
        val read = withContext(Dispatchers.IO) { head.attachments.mapNotNull { readSharedAttachment(it) } }
        val admission = admitChatAttachments(read, OUTBOX_MAX_ATTACHMENT_BYTES)
        omitted += head.attachments.size - read.size + admission.omittedCount
        applyChatDraft(
          ChatDraft(
            text = head.text.orEmpty(),
            placement = ChatDraftPlacement.BeforeExisting,
            owner = owner,
            acceptsEmptyText = true,
            attachments = chatComposerState.attachments(owner) + admission.accepted,
          ),
        )
      }
    if (!taken || !chatShareQueue.acknowledgeHead(head.id, owner)) return
    if (omitted > 0) _chatNotice.value = nativeString("Some shared files could not be attached.")
  }
}

private fun MainViewModel.readSharedAttachment(shared: SharedAttachment): PendingAttachment? {
  val bytes =
    try {
      nodeApp.contentResolver.openInputStream(shared.uri)?.use { it.readBytes() }
    } catch (_: Exception) {
      null
    } ?: return null
  return PendingAttachment(
    id = UUID.randomUUID().toString(),
    type = shared.kind.name.lowercase(),
    mimeType = shared.mimeType,
    fileName = shared.uri.lastPathSegment ?: "attachment",
    base64 = Base64.getEncoder().encodeToString(bytes),
  )
}

/** Drops the composer state of a deleted session (the main session also under its short key). */
suspend fun MainViewModel.clearChatComposerSession(gatewayId: String, agentId: String, sessionKey: String, mainSessionKey: String) {
  val matches = { owner: ChatComposerOwner ->
    owner.gatewayId == gatewayId && owner.agentId == agentId &&
      (owner.sessionKey == sessionKey || (sessionKey == mainSessionKey && owner.sessionKey == mainSessionKey.substringAfterLast(':')))
  }
  chatComposerState.removeOwners(matches)
  chatShareQueue.removeOwners(matches)
}

/** Drops the composer state of every session of a removed gateway. */
suspend fun MainViewModel.clearChatComposerGateway(stableId: String) {
  chatComposerState.removeOwners { it.gatewayId == stableId }
  chatShareQueue.removeOwners { it.gatewayId == stableId }
}
