/*
 * Describes an avatar image's source, either a remote URL or inline base64 data with its MIME
 * type.
 */
package ai.openclaw.app.ui.design

sealed interface AgentAvatarSource {
  data class Remote(val url: String) : AgentAvatarSource
  data class Data(
    val mimeType: String,
    val base64: String,
  ) : AgentAvatarSource
}
