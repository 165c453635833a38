/*
 * Holds the draft text for each composer owner together with the pending composer sends, and both
 * are empty by default.
 */
package ai.openclaw.app.ui.chat

import ai.openclaw.app.chat.ChatComposerOwner

internal data class ChatComposerDraftSnapshot(
  val drafts: Map<ChatComposerOwner, String> = emptyMap(),
  val pendingSends: List<PendingChatComposerSend> = emptyList(),
)
