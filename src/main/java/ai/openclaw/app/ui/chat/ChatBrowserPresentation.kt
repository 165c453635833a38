/*
 * Holds a browser tab together with a list of identity strings.
 */
package ai.openclaw.app.ui.chat

import ai.openclaw.app.chat.ChatBrowserTab

internal data class ChatBrowserPresentation(
  val identity: List<String>,
  val tab: ChatBrowserTab,
)
