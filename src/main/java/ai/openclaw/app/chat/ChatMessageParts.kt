/*
 * Turns the content array of one transcript message's JSON into ChatMessageContent parts for media
 * and tool results. Text parts, unknown types and malformed elements are dropped. Each element
 * goes through a switch on its type. The private text helper reads string fields and yields null
 * for any field that is missing or not a primitive.
 */
package ai.openclaw.app.chat

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull

/**
 * The parts of a transcript message other than its text: images (inline base64 or artifacts),
 * audio, video and document artifacts, and tool results, in order.
 */
internal fun chatMessageMediaParts(message: JsonObject): List<ChatMessageContent> {
  // A missing content field, or one that is not an array, gives an empty list.
  val parts = message["content"] as? JsonArray ?: return emptyList()
  return parts.mapNotNull { element ->
    val part = element as? JsonObject ?: return@mapNotNull null
    when (val type = part.text("type")) {
      "image", "audio", "video", "document" -> {
        // Inline data comes from data, else content, and the location comes from url, else path. A
        // media part with neither is dropped.
        val base64 = part.text("data") ?: part.text("content")
        val path = part.text("url") ?: part.text("path")
        if (base64 == null && path == null) return@mapNotNull null
        // Only images keep inline base64. Audio, video and document parts keep just the artifact
        // path.
        ChatMessageContent(
          text = part.text("alt") ?: part.text("fileName"),
          type = type,
          mimeType = part.text("mimeType"),
          base64 = base64.takeIf { type == "image" },
          artifactPath = path,
        )
      }
      "toolResult", "tool_result" ->
        ChatMessageContent(
          text = null,
          type = "toolResult",
          toolActivity = ChatToolActivity(
            toolCallId = part.text("toolCallId"),
            name = part.text("name") ?: part.text("toolName") ?: "tool",
            detail = part.text("detail"),
            result = part.text("result") ?: part.text("text"),
            isError = (part["isError"] as? JsonPrimitive)?.booleanOrNull ?: false,
            browserTab = (part["browserTab"] as? JsonObject)?.let { tab ->
              val target = tab.text("target") ?: return@let null
              // A browser tab without a target yields no tab. A missing profile or targetId
              // becomes an empty string.
              ChatBrowserTab(target, tab.text("node"), tab.text("profile").orEmpty(), tab.text("targetId").orEmpty(), tab.text("url"), tab.text("title"))
            },
          ),
        )
      else -> null
    }
  }
}

/**
 * A JSON null gives null through contentOrNull.
 */
private fun JsonObject.text(name: String): String? = (get(name) as? JsonPrimitive)?.contentOrNull
