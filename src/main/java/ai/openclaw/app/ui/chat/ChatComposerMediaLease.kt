/*
 * Pairs a composer owner with the media authorization id that a checkpoint released.
 */
package ai.openclaw.app.ui.chat

import ai.openclaw.app.chat.ChatComposerOwner

internal data class ChatComposerMediaLease(
  val owner: ChatComposerOwner,
  val authorizationId: String,
)
