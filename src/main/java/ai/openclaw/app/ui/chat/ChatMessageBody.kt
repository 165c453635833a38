/*
 * Turns a message's content parts into chat UI: the text from chatMessageText is parsed into
 * blocks and drawn first, then each non-text part is routed to a tool row, an inline or artifact
 * image, a media card or its attachment name. Artifact loads reach the gateway through
 * ChatArtifacts, which composables pick up from LocalChatArtifacts. Both loaders need a bound
 * gateway id and pass the session key and agent id as they read at call time.
 */
package ai.openclaw.app.ui.chat

import ai.openclaw.app.chat.ChatController
import ai.openclaw.app.chat.ChatMessageContent
import ai.openclaw.app.gateway.GatewayLoadedImage
import ai.openclaw.app.gateway.GatewayLoadedMedia
import ai.openclaw.app.gateway.GatewayMediaKind
import ai.openclaw.app.ui.design.ClawTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.unit.dp

/** Loads the open session's artifacts from the gateway it is bound to; null when it can't. */
class ChatArtifacts(private val chat: ChatController?) {
  /**
   * Gateway scope, session key and agent id are read on each call, not captured when the object is
   * built, so a load uses whichever session is open when it runs.
   */
  suspend fun image(path: String): GatewayLoadedImage? {
    val chat = chat ?: return null
    val gatewayId = chat.gatewayScope.value?.gatewayId ?: return null
    return chat.imageArtifactLoader(gatewayId, chat.sessionKey.value, chat.agentId.value, path)
  }

  suspend fun media(path: String, kind: GatewayMediaKind, playbackRendition: Boolean): GatewayLoadedMedia? {
    val chat = chat ?: return null
    val gatewayId = chat.gatewayScope.value?.gatewayId ?: return null
    return chat.mediaArtifactLoader(gatewayId, chat.sessionKey.value, chat.agentId.value, path, kind, playbackRendition)
  }
}

/**
 * Static local whose default holds no controller, so every image or media load answers null until
 * a screen provides a real ChatArtifacts.
 */
val LocalChatArtifacts: ProvidableCompositionLocal<ChatArtifacts> = staticCompositionLocalOf { ChatArtifacts(null) }

/**
 * A message's content: its text split into prose (drawn by [prose]), code, math and diagram blocks,
 * then its images, media cards and tool results.
 */
@Composable
fun ChatMessageBody(content: List<ChatMessageContent>, prose: @Composable (String) -> Unit) {
  val artifacts = LocalChatArtifacts.current
  val text = chatMessageText(content)
  // Parsing is keyed on the text alone, so a recomposition with unchanged text reuses the parsed
  // blocks.
  val blocks = remember(text) { parseChatMessageBlocks(text) }
  Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
    blocks.forEach { block ->
      when (block) {
        is ChatMessageBlock.Text -> prose(block.text)
        is ChatMessageBlock.Code -> ChatCodeBlock(block.code, block.language)
        is ChatMessageBlock.Math -> ChatMathBlock(block.latex, ClawTheme.colors.text)
        is ChatMessageBlock.Mermaid -> ChatMermaidBlock(block.source, ClawTheme.colors.text)
      }
    }
    // The branches are tried in order and the first match wins: a part with toolActivity is always
    // a tool row whatever its type, and an image with base64 is drawn inline even when it also has
    // a path. A part that matches nothing, such as audio with no path and no text, draws nothing.
    content.filter { it.type != "text" }.forEach { part ->
      val path = part.artifactPath
      when {
        part.toolActivity != null -> ChatCompletedToolRow(part.toolActivity)
        part.type == "image" && part.base64 != null -> ChatInlineImage(part.base64, part.text)
        part.type == "image" && path != null -> ChatArtifactImage(path, part.text, artifacts::image)
        // With no text on the part, the card is labelled "Audio" (and "Video" below).
        part.type == "audio" && path != null -> ChatMediaPlayerCard(path, GatewayMediaKind.Audio, part.text ?: "Audio", artifacts::media)
        part.type == "video" && path != null -> ChatMediaPlayerCard(path, GatewayMediaKind.Video, part.text ?: "Video", artifacts::media)
        // An attachment kept with no artifact to play (a voice note just sent): its name.
        part.text != null -> prose("📎 ${part.text}")
      }
    }
  }
}
