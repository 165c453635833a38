/*
 * Possible outcomes of enqueueing a chat message; only Queued carries data, namely the stored
 * item.
 */
package ai.openclaw.app.chat

sealed interface ChatOutboxEnqueueResult {
  data class Queued(val item: ChatOutboxItem) : ChatOutboxEnqueueResult

  data object AttachmentsTooLarge : ChatOutboxEnqueueResult

  data object QueueFull : ChatOutboxEnqueueResult

  data object StorageFull : ChatOutboxEnqueueResult

  data object Unavailable : ChatOutboxEnqueueResult
}
