/*
 * Describes one chat tool call with its result, error flag and JSON arguments.
 */
package ai.openclaw.app.chat

import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient
import kotlinx.serialization.json.JsonObject

/**
 * Transient fields are not serialized and decode back to null or false.
 */
@Serializable
data class ChatToolActivity(
  val toolCallId: String?,
  val name: String,
  val detail: String?,
  val result: String?,
  val isError: Boolean,
  val arguments: JsonObject? = null,
  @Transient val activity: ChatAgentActivity? = null,
  @Transient val activityPrepared: Boolean = false,
  @Transient val browserTab: ChatBrowserTab? = null,
)
