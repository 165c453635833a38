/*
 * Deferred isCurrentReaction check that runSetMessageReaction uses when publishing a failed
 * write's error text.
 */
package ai.openclaw.app.chat

internal fun ChatController.reactionIsCurrentForError(
  target: ChatController.ReactionTarget,
  write: ChatReactions.Write,
): () -> Boolean = {
  isCurrentReaction(target, write)
}
