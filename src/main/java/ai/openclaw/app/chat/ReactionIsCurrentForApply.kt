/*
 * Builds a deferred check: each call re-evaluates isCurrentReaction for this target and write.
 */
package ai.openclaw.app.chat

internal fun ChatController.reactionIsCurrentForApply(
  target: ChatController.ReactionTarget,
  write: ChatReactions.Write,
): () -> Boolean = {
  isCurrentReaction(target, write)
}
