/*
 * Keeps at most one media authorization, tied to a composer owner and an optional request id, and
 * releases it as a lease. begin records all three values. consume releases the lease only when the
 * request id matches. clear always resets the state and returns a lease if one was complete. The
 * Saver lets Compose saveable state store and rebuild the checkpoint.
 */
package ai.openclaw.app.ui.chat

import ai.openclaw.app.chat.ChatComposerOwner
import ai.openclaw.app.chat.chatComposerOwnerFromCheckpointValues
import ai.openclaw.app.chat.toCheckpointValues
import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.saveable.listSaver

internal class ChatComposerMediaCheckpoint(
  var owner: ChatComposerOwner? = null,
  private var requestId: String? = null,
  private var mediaAuthorizationId: String? = null,
) {
  /**
   * Overwrites any earlier checkpoint without returning its lease; a null request id is then
   * matched only by consume() with no id.
   */
  fun begin(owner: ChatComposerOwner, mediaAuthorizationId: String, requestId: String? = null) {
    this.owner = owner
    this.requestId = requestId
    this.mediaAuthorizationId = mediaAuthorizationId
  }

  /**
   * Plain equality is used, so after begin(o, "a") the call consume() returns lease (o, "a"),
   * while consume("r1") returns null and keeps the state.
   */
  fun consume(requestId: String? = null): ChatComposerMediaLease? =
    if (this.requestId == requestId && owner != null && mediaAuthorizationId != null) clear() else null

  fun clear(): ChatComposerMediaLease? {
    // A lease exists only when both owner and authorization id are set, but the fields are reset
    // either way.
    val result = owner?.let { chatOwner -> mediaAuthorizationId?.let { ChatComposerMediaLease(chatOwner, it) } }
    owner = null
    requestId = null
    mediaAuthorizationId = null
    return result
  }

  /**
   * An empty save restores with a null authorization id, so consume and clear on it return null.
   */
  companion object {
    // Saved layout: five owner values, then the authorization id, then the request id ("" when absent).
    val Saver: Saver<ChatComposerMediaCheckpoint, Any> =
      listSaver(
        save = {
          val chatOwner = it.owner
          val authorizationId = it.mediaAuthorizationId
          if (chatOwner == null || authorizationId == null) emptyList()
          else chatOwner.toCheckpointValues() + authorizationId + (it.requestId.orEmpty())
        },
        restore = {
          ChatComposerMediaCheckpoint(
            owner = chatComposerOwnerFromCheckpointValues(it.take(5)),
            mediaAuthorizationId = it.getOrNull(5) as String?,
            requestId = (it.getOrNull(6) as String?)?.takeIf(String::isNotEmpty),
          )
        },
      )
  }
}
