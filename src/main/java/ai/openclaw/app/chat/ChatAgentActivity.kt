package ai.openclaw.app.chat

import kotlinx.serialization.Serializable

/** What a tool call did, as the agent reported it: its kind (read, edit, command …) and title. */
@Serializable
data class ChatAgentActivity(
  val kind: String,
  val title: String? = null,
)
