/*
 * Serializable record of a chat message's origin: a kind and optional source tool.
 */
package ai.openclaw.app.chat

import kotlinx.serialization.Serializable

@Serializable
data class ChatMessageProvenance(val kind: String, val sourceTool: String? = null)
