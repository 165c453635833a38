package ai.openclaw.app.chat

import ai.openclaw.app.gateway.SessionReactionsSetParams
import ai.openclaw.app.gateway.SessionReactionsSetResult
import java.util.concurrent.CancellationException
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString

/**
 * Executes a reaction write for [target] using [write] tracking.
 * Issues the gateway call under the request lease, applies the result,
 * and publishes errors.
 */
internal suspend fun ChatController.runSetMessageReaction(
  write: ChatReactions.Write,
  target: ChatController.ReactionTarget,
  messageId: String,
  emoji: String,
  remove: Boolean,
) {
  // Waits for this write's turn before any lease is taken or request sent.
  write.awaitTurn()
  // Without a lease for the target's scope, nothing is sent and no error is shown.
  val lease = captureRequestLease(target.selection.gatewayScope) ?: return
  try {
    val payload =
      lease.request(
        "session.reactions.set",
        json.encodeToString(
          SessionReactionsSetParams(
            sessionKey = target.selection.sessionKey,
            agentId = target.selection.ownerAgentId,
            messageId = messageId,
            emoji = emoji,
            remove = remove,
          ),
        ),
      ) { enqueue ->
        // Re-checks reaction authority under the scope lock right before the request is enqueued.
        synchronized(gatewayScopeApplyLock) {
          publishReactionAccess()
          if (!isCurrentReactionTarget(target) || !_canReact.value || !reactionState.prepareWrite(write)) {
            throw CancellationException("Reaction authority changed")
          }
          enqueue()
        }
      }
    val result = json.decodeFromString<SessionReactionsSetResult>(payload)
    // A reply for a different message is reported as an error instead of being applied.
    if (result.messageId != messageId) error("Reaction response belongs to another message")
    val summaries = result.reactions.map { it.toChatReactionSummary() }
    publishGatewayState(lease, reactionIsCurrentForApply(target, write)) {
      reactionState.applyWrite(write, summaries)
    }
  } catch (err: CancellationException) {
    // Cancellation, including the revoked-authority case, propagates instead of becoming error
    // text.
    throw err
  } catch (err: Throwable) {
    publishGatewayState(lease, reactionIsCurrentForError(target, write)) {
      updateErrorText(err.message)
    }
  }
}

/** Whether the reaction target and the write are still current. */
internal fun ChatController.isCurrentReaction(
  target: ChatController.ReactionTarget,
  write: ChatReactions.Write,
): Boolean = isCurrentReactionTarget(target) && reactionState.isCurrent(write)
