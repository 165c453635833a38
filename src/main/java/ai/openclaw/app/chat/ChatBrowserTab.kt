/*
 * Immutable value for one browser tab: target, node, profile, id, URL and title.
 */
package ai.openclaw.app.chat

data class ChatBrowserTab(
  val target: String,
  val node: String?,
  val profile: String,
  val targetId: String,
  val url: String?,
  val title: String?,
)
